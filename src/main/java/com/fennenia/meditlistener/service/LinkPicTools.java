/*
 * JNA mapping of a native call that takes a JSON path list, an image size and an output file.
 */
package com.fennenia.meditlistener.service;

import com.sun.jna.Library;

public interface LinkPicTools extends Library {
    int saveSnapshotEx(String filePathJson,int width,int height,String outFilePath);
}

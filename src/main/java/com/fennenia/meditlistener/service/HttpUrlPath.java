/*
 * Supplies fixed endpoint URLs on a local HTTP service; FileWatcherService posts scan batches to
 * the upload URL.
 */
package com.fennenia.meditlistener.service;

import org.springframework.stereotype.Service;

@Service
public class HttpUrlPath {

    public static String getUploadMeditScanFileUrl(){
        return "http://127.0.0.1:10300/localNet/medit/uploadMeditScanFile";
    }

    public static String createMeditTemporaryOrder(){
        return "http://127.0.0.1:10300/localNet/medit/createMeditTemporaryOrder";
    }
}

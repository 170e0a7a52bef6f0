/*
 * JNA mapping of a native function that takes two ints and returns an int.
 */
package com.fennenia.meditlistener.service;

import com.sun.jna.Library;

public interface Add extends Library {
    int add( int x, int y);
}

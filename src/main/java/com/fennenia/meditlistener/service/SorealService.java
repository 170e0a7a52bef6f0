/*
 * Contract for setting the isSoRealOpen flag and returning a Boolean result.
 */
package com.fennenia.meditlistener.service;

public interface SorealService {
    Boolean updateIsSoRealOpen(Boolean isSoRealOpen);
}

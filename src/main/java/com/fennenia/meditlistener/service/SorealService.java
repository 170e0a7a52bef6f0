package com.fennenia.meditlistener.service;

public interface SorealService {
    Boolean isSorealOpen(Boolean isSoRealOpen);
}

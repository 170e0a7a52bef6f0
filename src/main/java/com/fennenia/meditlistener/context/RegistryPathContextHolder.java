/*
 * Process-wide map from registry key name to path, filled by SorealPathCondition and read by
 * DllConfig; a second put for the same key replaces the value.
 */
package com.fennenia.meditlistener.context;

import java.util.concurrent.ConcurrentHashMap;

public class RegistryPathContextHolder {

    private static final ConcurrentHashMap<String,String> registryPathMap = new ConcurrentHashMap<>();

    public static String get(String key){
        return registryPathMap.get(key);
    }

    public static void put(String key,String value){
        registryPathMap.put(key,value);
    }
}

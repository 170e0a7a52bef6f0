/*
 * Registry key paths for Soreal and Medit, relative to whatever root key the caller supplies.
 */
package com.fennenia.meditlistener.utils;

public enum RegistryPath {
    SOREAL("SOFTWARE\\UP3D\\SOREAL"),
    MEDIT("Software\\Medit\\Medit Link China\\setting");
    private final String name;
    RegistryPath(String name){
        this.name = name;
    }
    public String getName() {
        return name;
    }
}

/*
 * Mutable holder of three directory path strings; Lombok generates its accessors.
 */
package com.fennenia.meditlistener.models;

import lombok.Data;

@Data
public class MeditRegistryDto {
    private String baseDirectoryPath;
    private String exportDirectoryPath;
    private String preBaseDirectoryPath;
}

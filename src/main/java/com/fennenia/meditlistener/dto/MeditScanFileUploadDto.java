/*
 * Lombok data holder for an uploaded scan: patient name, a creation timestamp and the list of
 * model file paths.
 */
package com.fennenia.meditlistener.dto;

import java.util.List;

import lombok.Data;

@Data
public class MeditScanFileUploadDto {

    /**
     * 患者姓名
     */
    private String patientName;
    /**
     * 上传时间，时间戳
     */
    private Long createTime;

    /**
     * 模型文件数组
     */
    private List<String> filePathList;
}

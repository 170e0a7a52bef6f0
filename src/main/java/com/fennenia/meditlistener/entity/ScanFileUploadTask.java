/*
 * Records one scanned file queued for upload: its path, the folder it sits in, and whether it has
 * been uploaded, with an automatically assigned id.
 */
package com.fennenia.meditlistener.entity;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

/**
 * 扫描文件上传任务
 */
@Data
public class ScanFileUploadTask {

    @ID(type = IdTypeEnum.AUTO)
    private Integer id;

    private String filePath;

    /**
     * 是否已上传
     */
    private Boolean isUploaded;

    /**
     * 文件所在文件夹名
     */
    private String folderName;
}

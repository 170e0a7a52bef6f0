/*
 * Lookups for upload tasks that are still pending, meaning their isUploaded flag is false. Tasks
 * already marked uploaded are never returned by either query.
 */
package com.fennenia.meditlistener.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.fennenia.meditlistener.entity.ScanFileUploadTask;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ScanFileUploadTaskRepository extends ServiceImpl<ScanFileUploadTask> {
    /**
     * Matches the bare folder name stored with each task. An empty list means nothing in that
     * folder is waiting.
     */
    public List<ScanFileUploadTask> findByFolderName(String folderName){
        return this.lambdaQuery()
                .eq(ScanFileUploadTask::getFolderName,folderName)
                .eq(ScanFileUploadTask::getIsUploaded,false)
                .list();
    }

    /**
     * FileWatcherService uses this to avoid storing a second pending task for the same file.
     */
    public ScanFileUploadTask findByFilePath(String filePath){
        return this.lambdaQuery()
                .eq(ScanFileUploadTask::getFilePath,filePath)
                .eq(ScanFileUploadTask::getIsUploaded,false)
                .one();
    }
}

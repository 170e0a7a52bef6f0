/*
 * Watches the export directory tree and uploads each folder's .stl and .ply files as one batch to
 * a local HTTP endpoint. The watch thread queues paths in taskHashMap. uploadFile runs every 200
 * ms, probes ready files, stores them as pending tasks, and schedules fileListSyncSoreal 5000 ms
 * after a folder's first one. That sync marks the folder's tasks uploaded, adds a preview
 * snapshot, posts the paths and retries on failure. stopWatching closes the watcher and cancels
 * every stored future.
 */
package com.fennenia.meditlistener.service;

import com.alibaba.fastjson.JSONObject;
import com.fennenia.meditlistener.dto.MeditScanFileUploadDto;
import com.fennenia.meditlistener.entity.ScanFileUploadTask;
import com.fennenia.meditlistener.listener.MeditProcessListener;
import com.fennenia.meditlistener.repository.ScanFileUploadTaskRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Service
public class FileWatcherService {
    private static final Logger log = LoggerFactory.getLogger(FileWatcherService.class);
    private WatchService watchService;
    /**
     * Read once when the bean is constructed; later changes to the listener's static field are not
     * seen.
     */
    private final String pathToWatch = MeditProcessListener.exportDirectoryPath;
    /**
     * Maps a path to the epoch-millisecond time after which uploadFile may probe it. The watch
     * thread and the scheduler thread share it, hence a concurrent map.
     */
    private final ConcurrentHashMap<String,Long> taskHashMap = new ConcurrentHashMap<>();
    private Boolean isRunning = false;

    @Autowired
    private ThreadPoolTaskScheduler taskScheduler;

    @Autowired
    private ScanFileUploadTaskRepository scanFileUploadTaskRepository;

    /**
     * May stay null when no such bean exists; the snapshot call then lands in fileListSyncSoreal's
     * Throwable catch.
     */
    @Autowired(required = false)
    private LinkPicTools linkPicTools;

    /**
     * Holds the upload job under "uploadTask" plus one sync per folder name; a newer schedule for
     * a folder replaces its entry.
     */
    private final Map<String, ScheduledFuture<?>> taskMap = new ConcurrentHashMap<>();

    /**
     * Does nothing while already running. Only an IOException is caught here; a RuntimeException
     * from registering the root reaches the caller.
     */
    public void startWatching() {
        if(isRunning){
            return;
        }
        try {
            isRunning = true;
            // 创建WatchService实例
            watchService = FileSystems.getDefault().newWatchService();
            // 递归注册所有子文件夹
            registerAll(Paths.get(pathToWatch));

            // 开启监听线程
            Thread watchThread = new Thread(this::watch);
            watchThread.start();

            //启动处理任务
            ScheduledFuture<?> scheduledFuture = taskScheduler.scheduleAtFixedRate(this::uploadFile, 200);
            taskMap.put("uploadTask", scheduledFuture);
        } catch (IOException e) {
            log.error("创建文件监听服务失败:",e);
        }
    }

    /**
     * Ends when stopWatching closes the service, which makes take throw
     * ClosedWatchServiceException.
     */
    private void watch() {
        while (isRunning) {
            try {
                // 等待直到有文件事件发生
                WatchKey key = watchService.take();
                // 处理该事件
                for (WatchEvent<?> event : key.pollEvents()) {
                    // 事件类型
                    WatchEvent.Kind<?> kind = event.kind();
                    // Event contexts are relative to the watched directory, so they are resolved
                    // against it to get a full path.
                    Path path = ((Path) key.watchable()).resolve((Path) event.context());
                    String pathString = path.toString();
                    // Only the first modify event records a time while the path is queued;
                    // readiness is then decided by the open probe in uploadFile.
                    if (kind == StandardWatchEventKinds.ENTRY_MODIFY && Files.isRegularFile(path) && (pathString.endsWith(".stl") || pathString.endsWith(".ply"))) {
                        // 文件已修改
                        if(!taskHashMap.containsKey(pathString)){
                            taskHashMap.put(pathString,System.currentTimeMillis());
                        }
                    }else if(kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(path)){
                        // 注册新创建的子文件夹,注册前已被删除则跳过
                        try {
                            // Subdirectories inside the new directory are not registered here.
                            register(path);
                        } catch (RuntimeException e) {
                            continue;
                        }
                        // Files written before registration raised no events, so any existing
                        // .stl/.ply files are queued here.
                        File folder = path.toFile();
                        File[] files = folder.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file.isFile() && (file.getAbsolutePath().endsWith(".stl")||file.getAbsolutePath().endsWith(".ply"))) {
                                    if(!taskHashMap.containsKey(file.getAbsolutePath())){
                                        taskHashMap.put(file.getAbsolutePath(),System.currentTimeMillis());
                                    }
                                }
                            }
                        }
                    }
                }
                // Without reset the key reports no further events for this directory.
                key.reset();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Iterating the concurrent map tolerates entries added or removed by the watch thread during
     * the pass.
     */
    private void uploadFile(){
        for (Map.Entry<String, Long> taskEntry : taskHashMap.entrySet()) {
            // Failed probes push the time 1000 ms ahead, so a busy file is retried about once a
            // second.
            if(taskEntry.getValue() < System.currentTimeMillis()){
                // Opening the file and reading one byte is the completion probe; a failure on a
                // file that still exists is treated as in use.
                try (FileInputStream fis = new FileInputStream(taskEntry.getKey())) {
                    int read = fis.read(); // 尝试读取文件的第一个字节
                    File file = new File(taskEntry.getKey());
                    // 文件被操作完成则开始上传
                    if(ObjectUtils.isEmpty(scanFileUploadTaskRepository.findByFilePath(taskEntry.getKey()))){
                        ScanFileUploadTask scanFileUploadTask = new ScanFileUploadTask();
                        scanFileUploadTask.setFilePath(taskEntry.getKey());
                        scanFileUploadTask.setIsUploaded(Boolean.FALSE);
                        scanFileUploadTask.setFolderName(file.getParentFile().getName());
                        scanFileUploadTaskRepository.save(scanFileUploadTask);
                    }
                    //若当前文件为该文件夹下首个待上传的文件，则等待5秒后上传该文件夹下所有待上传文件
                    if(scanFileUploadTaskRepository.findByFolderName(file.getParentFile().getName()).size() == 1){
                        ScheduledFuture<?> schedule = taskScheduler.schedule(()->fileListSyncSoreal(file.getParentFile().getName()), new Date(System.currentTimeMillis() + 5000));
                        taskMap.put(file.getParentFile().getName(),schedule);
                    }
                    taskHashMap.remove(taskEntry.getKey());
                    log.info("{}----》读取成功{}",taskEntry.getKey(),read);
                } catch (FileNotFoundException e) {
                    if (new File(taskEntry.getKey()).exists()) {
                        log.error("文件正在被占用:",e);
                        taskEntry.setValue(System.currentTimeMillis() + 1000);
                    } else {
                        log.error("文件不存在:",e);
                        taskHashMap.remove(taskEntry.getKey());
                    }
                } catch (FileSystemException e){
                    log.error("文件正在被占用:",e);
                    taskEntry.setValue(System.currentTimeMillis() + 1000);
                } catch (IOException e) {
                    log.error("文件读取失败:",e);
                } catch (Exception e) {
                    log.error("未知错误:",e);
                }
            }
        }
    }

    /**
     * Collects every pending task of the folder into one upload request.
     */
    private void fileListSyncSoreal(String folderName){
        log.info("开始同步文件列表");
        List<ScanFileUploadTask> fileUploadTaskList = scanFileUploadTaskRepository.findByFolderName(folderName);
        // Tasks are marked before sending, so a file stored meanwhile counts one and starts a new
        // batch.
        fileUploadTaskList.forEach(scanFileUploadTask -> scanFileUploadTask.setIsUploaded(Boolean.TRUE));
        scanFileUploadTaskRepository.updateBatchByIds(fileUploadTaskList);
        // Splits at the first dash only. Example: eight yyyyMMdd digits, a dash, then text gives
        // createTime as that day's local midnight in epoch seconds and patientName as the text,
        // later dashes included. Eight characters that don't parse are only logged.
        String[] split = folderName.split("-",2);
        MeditScanFileUploadDto meditScanFileUploadDto = new MeditScanFileUploadDto();
        if(!ObjectUtils.isEmpty(split[0]) && split[0].length() == 8){
            // 创建 DateTimeFormatter 对象，用于解析日期字符串
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            try {
                // 解析日期字符串为 LocalDate 对象
                LocalDate date = LocalDate.parse(split[0], formatter);
                // 将日期转换为秒
                ZonedDateTime zonedDateTime = date.atStartOfDay(ZoneId.systemDefault());
                long timestamp = zonedDateTime.toEpochSecond();
                meditScanFileUploadDto.setCreateTime(timestamp);
            } catch (DateTimeParseException e) {
                log.info("{}文件夹名不以日期开头", folderName);
            }
        }
        if(split.length > 1 && !ObjectUtils.isEmpty(split[1])){
            meditScanFileUploadDto.setPatientName(split[1]);
        }

        // If any pending file is .ply, only the .ply paths are sent.
        List<ScanFileUploadTask> plyScanTaskList = fileUploadTaskList.stream().filter(scanFileUploadTask -> scanFileUploadTask.getFilePath().endsWith(".ply")).collect(Collectors.toList());
        List<String> filePaths;
        if(!CollectionUtils.isEmpty(plyScanTaskList)){
            filePaths = plyScanTaskList.stream().map(ScanFileUploadTask::getFilePath).collect(Collectors.toList());
        }else {
            filePaths = fileUploadTaskList.stream().map(ScanFileUploadTask::getFilePath).collect(Collectors.toList());
        }
        // The preview is written beside the first selected file; the path stays empty when there
        // are no files.
        String previewPath = "";
        if(!CollectionUtils.isEmpty(filePaths)){
            File file = new File(filePaths.get(0));
            previewPath = file.getParent() + File.separator + "preview.png";
        }
        log.info("开始生成截图");
        try {
            // Renders an 895 by 557 image. The preview path is added only if the native call
            // returns; any Throwable skips it and the upload proceeds without a preview.
            linkPicTools.saveSnapshotEx(JSONObject.toJSONString(filePaths), 895, 557, previewPath);
            filePaths.add(previewPath);
            log.info("截图生成成功");
        }catch (Throwable e){
            log.error("生成截图工具不支持中文路径",e);
        }

        meditScanFileUploadDto.setFilePathList(filePaths);
        log.info("发送请求：{}", JSONObject.toJSONString(meditScanFileUploadDto));
        // Only a transport failure yields null; HTTP error statuses still return a body.
        String result = HttpClientService.makePostRequest(HttpUrlPath.getUploadMeditScanFileUrl(), JSONObject.toJSONString(meditScanFileUploadDto));
        log.info("{}文件夹批次同步结果：{}",folderName,result);
        // The retry repeats until a request gets through, and each new future replaces the
        // folder's taskMap entry.
        if (result == null) {
            // 同步失败,恢复为待上传,5秒后重试
            fileUploadTaskList.forEach(scanFileUploadTask -> scanFileUploadTask.setIsUploaded(Boolean.FALSE));
            scanFileUploadTaskRepository.updateBatchByIds(fileUploadTaskList);
            taskMap.put(folderName, taskScheduler.schedule(() -> fileListSyncSoreal(folderName), new Date(System.currentTimeMillis() + 5000)));
        }
    }

    /**
     * A walk failure, such as a missing root, is logged and leaves the tree unwatched.
     */
    private void registerAll(final Path start) {
        // 注册给定目录及其所有子目录
        try (Stream<Path> paths = Files.walk(start)) {
            register(start);
            paths.filter(Files::isDirectory)
                    .forEach(this::register);
        } catch (IOException e) {
            log.error("注册文件目录错误:",e);
        }
    }

    /**
     * Wraps the IOException in an unchecked exception so register can be used in forEach. watch
     * catches it to skip directories that vanished.
     */
    private void register(Path path) {
        try {
            // 注册监听事件：创建、删除、修改
            path.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            log.info("路径{} 注册文件监听失败:",path,e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Resets isRunning so startWatching can run again, and cancels all stored futures with
     * interruption. Paths still queued in taskHashMap are kept.
     */
    public void stopWatching() {
        isRunning = false;
        if(watchService != null){
            try {
                watchService.close(); // 关闭WatchService来停止监听
            } catch (IOException e) {
                log.error("停止监听输出文件夹失败：",e);
            }
        }

        for(Map.Entry<String, ScheduledFuture<?>> entry : taskMap.entrySet()){
            ScheduledFuture<?> future = entry.getValue();
            if(null != future && !future.isCancelled()){
                future.cancel(true);
            }
        }
        taskMap.clear();
    }

    /**
     * Spring calls this when the bean is destroyed.
     */
    @PreDestroy
    public void cleanup() {
        stopWatching(); // 在Bean销毁时停止监听
    }
}

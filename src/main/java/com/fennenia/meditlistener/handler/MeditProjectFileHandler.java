/*
 * Queues Medit project XML paths and polls the queue every second on one background thread started
 * when the class loads. Each file is scanned line by line for patient, date, note and per-tooth
 * fields, turned into an OrderDto with an epoch-second timestamp, and posted as JSON to the
 * temporary-order endpoint. A path leaves the queue once the post returns a non-null result or
 * parsing throws; a null result keeps it for the next pass.
 */
package com.fennenia.meditlistener.handler;

import com.alibaba.fastjson.JSONObject;
import com.fennenia.meditlistener.models.OrderDto;
import com.fennenia.meditlistener.service.HttpClientService;
import com.fennenia.meditlistener.service.HttpUrlPath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MeditProjectFileHandler {

    private static final Logger log = LoggerFactory.getLogger(MeditProjectFileHandler.class);

    private static volatile MeditProjectFileHandler instance;

    /**
     * Copy-on-write so the worker can iterate while addTask adds and the worker removes; adding a
     * path already queued has no effect.
     */
    private static Set<String> xmls = new CopyOnWriteArraySet<>();

    static {
        Thread thread = new Thread(() -> {
            while (true) {
                for (String xml : xmls) {
                    File sourceFile = new File(xml);
                    // Each pass reparses the whole file, so a path kept for retry is read again
                    // from the start.
                    try (BufferedReader reader = new BufferedReader(new FileReader(sourceFile))) {
                        String line;
                        OrderDto orderDto = new OrderDto();
                        // Fields seen between <Tooth> and </Tooth> fill the current object, which
                        // is appended to the order only at the closing tag.
                        OrderDto.ToothDto tooth = new OrderDto.ToothDto();
                        while ((line = reader.readLine()) != null) {
                            if (line.contains("</PatientName>")) {
                                orderDto.setPatientName(line.replaceFirst("^\\s+", "").replaceAll("</PatientName>", "").replaceAll("<PatientName>", ""));
                            } else if (line.contains("</Date>")) {
                                orderDto.setCreateTimeStr(line.replaceAll("</Date>", "").replaceAll("<Date>", ""));
                            } else if(line.contains("<Tooth>")){
                                tooth = new OrderDto.ToothDto();
                            } else if(line.contains("</FDI>")){
                                // Leading whitespace and both tags are stripped, e.g. '
                                // <FDI>11</FDI>' becomes '11'.
                                tooth.setToothNumber(line.replaceFirst("^\\s+", "").replaceAll("</FDI>", "").replaceAll("<FDI>", ""));
                            } else if(line.contains("</Category>")){
                                tooth.setRepairType(line.replaceFirst("^\\s+", "").replaceAll("</Category>", "").replaceAll("<Category>", ""));
                            } else if(line.contains("</Material>")){
                                tooth.setMaterial(line.replaceFirst("^\\s+", "").replaceAll("</Material>", "").replaceAll("<Material>", ""));
                            } else if(line.contains("</Option>")){
                                tooth.setColor(line.replaceFirst("^\\s+", "").replaceAll("</Option>", "").replaceAll("<Option>", "")); //color
                            } else if(line.contains("</Connected>")){
                                // Only the exact text 'true' maps to true; any other value,
                                // including 'True', gives false.
                                tooth.setIsConnect(line.replaceFirst("^\\s+", "").replaceAll("</Connected>", "").replaceAll("<Connected>", "").equals("true"));
                            } else if(line.contains("</Tooth>")){
                                orderDto.getTeeth().add(tooth);
                            } else if(line.contains("</Note>")){
                                orderDto.setNote(line.replaceAll("</Note>", "").replaceAll("<Note>", ""));
                            }
                        }

                        // 定义日期时间格式
                        DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
                        // 解析字符串为 LocalDateTime
                        LocalDateTime dateTime = LocalDateTime.parse(orderDto.getCreateTimeStr().trim(), formatter);
                        // 获取服务器当前时区
                        ZoneId serverTimeZone = ZoneId.systemDefault();
                        // 将 LocalDateTime 转换为带时区的 ZonedDateTime
                        ZonedDateTime zonedDateTime = dateTime.atZone(serverTimeZone);
                        // 获取时间戳
                        long timestamp = zonedDateTime.toEpochSecond();

                        // A missing Date line leaves the string null and the trim above throws,
                        // sending the file to the catch. The local time is read in the JVM default
                        // zone, so one file yields different timestamps on machines in different
                        // zones.
                        orderDto.setCreateTime(timestamp);

                        log.info("发送请求：{}",JSONObject.toJSONString(orderDto));

                        // 请求失败则保留任务,下次重试
                        if (HttpClientService.makePostRequest(HttpUrlPath.createMeditTemporaryOrder(),JSONObject.toJSONString(orderDto)) != null) {
                            // Any non-null response counts as success; its content is not checked.
                            xmls.remove(xml);
                        }
                    } catch (Exception e) {
                        log.error("解析工程文件{}失败:", xml, e);
                        // Parse or request exceptions drop the path with no retry, unlike a null
                        // response.
                        xmls.remove(xml);
                    }

                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt ends the polling thread for the rest of the process, since the
                    // exception escapes the loop.
                    throw new RuntimeException(e);
                }

            }
        });

        thread.start();
    }

    private MeditProjectFileHandler() {
    }

    /**
     * Double-checked locking on the volatile field creates the single instance lazily; the
     * instance holds no state, as the queue is static.
     */
    public static MeditProjectFileHandler getHandler() {
        if (instance == null) {
            synchronized (MeditProjectFileHandler.class) {
                if (instance == null) {
                    instance = new MeditProjectFileHandler();
                }
            }
        }
        return instance;
    }

    public static void addTask(String xmlPath) {
        // The class initializer, and so the worker thread, has already run by the time this method
        // executes; this call only creates the singleton.
        MeditProjectFileHandler.getHandler();
        MeditProjectFileHandler.addXml(xmlPath);
    }


    private static void addXml(String xmlPath) {
        xmls.add(xmlPath);
    }
}

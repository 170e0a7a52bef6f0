/*
 * Checks whether a process is running by scanning the output of the Windows tasklist command for a
 * given name.
 */
package com.fennenia.meditlistener.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {
    private static final Logger log = LoggerFactory.getLogger(ProcessUtil.class);

    /**
     * 通过tasklist判断进程是否在运行
     * @param processName 进程名
     * @return 运行中返回true,命令无法执行返回false
     */
    public static boolean isProcessRunning(String processName) {
        try {
            Process process = Runtime.getRuntime().exec("tasklist");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Plain substring match on each output line, so a name that is only part of
                    // another process name, or that appears elsewhere in the line, also counts as
                    // running.
                    if (line.contains(processName)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            log.error("获取进程列表失败:", e);
        }
        // Also reached when no line matches, so callers cannot tell an absent process from a
        // command that failed to run.
        return false;
    }
}

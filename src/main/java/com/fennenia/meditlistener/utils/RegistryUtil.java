/*
 * Reads Medit's three directory settings from the Windows registry into a MeditRegistryDto by two
 * routes. getDirectoryPath shells out to wmic for account SIDs and to reg query for values under
 * each SID in HKEY_USERS, parsing the console text, while getDirectoryPath2 reads the current
 * user's hive through JNA. Every member is static, so the bean holds no state.
 */
package com.fennenia.meditlistener.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.fennenia.meditlistener.models.MeditRegistryDto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.platform.commons.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RegistryUtil {
    private static final Logger log = LoggerFactory.getLogger(RegistryUtil.class);

    /**
     * Throws RuntimeException if wmic cannot run or if no listed account has a non-blank
     * BaseDirectoryPath; the first account that has one supplies all three values.
     */
    public static MeditRegistryDto getDirectoryPath(){
        MeditRegistryDto directoryPathResp = new MeditRegistryDto();
        String sid = "";
        try{
            Process process = Runtime.getRuntime().exec("wmic useraccount get sid");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Skips blank lines, the SID column header and accounts without Medit settings;
                // each real SID costs one reg query, and the chosen key is queried again below.
                if (StringUtils.isBlank(line.trim()) || line.trim().equalsIgnoreCase("sid") || StringUtils.isBlank(getRegistryInfo("HKEY_USERS\\" + line.trim() + "\\SOFTWARE\\Medit\\Medit Link China\\setting" , "BaseDirectoryPath"))) {
                    continue;
                }
                sid = line.trim();
                break;
            }
            reader.close();
            process.destroy();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (StringUtils.isBlank(sid)){
            throw new RuntimeException("未找到注册信息");
        }

        String key = "HKEY_USERS\\" + sid + "\\SOFTWARE\\Medit\\Medit Link China\\setting";
        directoryPathResp.setBaseDirectoryPath(getRegistryInfo(key, "BaseDirectoryPath"));
        directoryPathResp.setExportDirectoryPath(getRegistryInfo(key, "ExportDirectoryPath"));
        directoryPathResp.setPreBaseDirectoryPath(getRegistryInfo(key, "PreBaseDirectoryPath"));
        return directoryPathResp;
    }

    /**
     * Unlike getDirectoryPath, reads only HKEY_CURRENT_USER and never throws: a missing value is
     * left as an empty string.
     */
    public static MeditRegistryDto getDirectoryPath2(){
        MeditRegistryDto directoryPathResp = new MeditRegistryDto();
        directoryPathResp.setBaseDirectoryPath(readKey(WinReg.HKEY_CURRENT_USER, RegistryPath.MEDIT.getName() ,"BaseDirectoryPath"));
        directoryPathResp.setExportDirectoryPath(readKey(WinReg.HKEY_CURRENT_USER, RegistryPath.MEDIT.getName() ,"ExportDirectoryPath"));
        directoryPathResp.setPreBaseDirectoryPath(readKey(WinReg.HKEY_CURRENT_USER, RegistryPath.MEDIT.getName() ,"PreBaseDirectoryPath"));
        return directoryPathResp;
    }

    /**
     * Returns the text after REG_SZ on the last output line containing it, e.g. "
     * BaseDirectoryPath    REG_SZ    D:\Data" gives "D:\Data"; returns an empty string when no
     * such line exists or the command fails.
     */
    public static String getRegistryInfo(String key , String name) {

        String value = "";
        BufferedReader reader = null;
        try {
            String command = "reg query \"" + key + "\" /v " + name;

            Process process = Runtime.getRuntime().exec(command);

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("REG_SZ")) { // 判断行中是否包含"REG_SZ"
                    int regSzIndex = line.indexOf("REG_SZ");
                    if (regSzIndex != -1) { // 如果找到"REG_SZ"
                        value = line.substring(regSzIndex + "REG_SZ".length()).trim();
                    }
                }
            }
            // Waits for reg to exit only after its output has been read to the end, so the process
            // cannot stall on a full pipe.
            process.waitFor();
            reader.close();
        } catch (IOException | InterruptedException e) {
            log.error("获取注册信息失败:{}", e);
        }finally {
            try {
                reader.close();
            } catch (Exception e) {
                log.info(String.valueOf(e));
            }
        }
        return value;
    }


    /**
     * 读取注册表指定键 默认注册表指定路径,HKEY_LOCAL_MACHINE 下,只读当前路径下的键值,不读取子级目录下的键值
     * @param key 注册表指定键
     * @return key对应的value值
     */
    public static String readKey(String registryPath,String key) {
        String value;
        try {
            // Any failure, such as a missing key or value, yields an empty string instead of an
            // exception.
            value = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, registryPath, key);
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    /**
     * 读取注册表指定键 在指定根键的指定路径下,只读当前路径下的键值,不读取子级目录下的键值
     * @param key 注册表指定键
     * @return key对应的value值
     */
    public static String readKey(WinReg.HKEY root,String registryPath,String key) {
        // Same empty-string fallback as the other overload, but the caller picks the root key;
        // getDirectoryPath2 passes HKEY_CURRENT_USER.
        String value;
        try {
            value = Advapi32Util.registryGetStringValue(root, registryPath, key);
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    /**
     * Manual check that prints the three paths found through the SID route; it throws when no
     * account has Medit settings.
     */
    public static void main(String[] args) {
        MeditRegistryDto directoryPath = getDirectoryPath();
        System.out.println(directoryPath.getBaseDirectoryPath());
        System.out.println(directoryPath.getExportDirectoryPath());
        System.out.println(directoryPath.getPreBaseDirectoryPath());
    }
}

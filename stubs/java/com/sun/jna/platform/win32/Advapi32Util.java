/*
 * Stand-in for JNA's com.sun.jna.platform.win32.Advapi32Util off Windows, where Advapi32 cannot be called.
 * Only the member the program calls: it reads the stand-in registry, the file named by REGISTRY_FILE
 * (one value a line: full key path, value name, data, separated by tabs; names match without regard to case).
 * The Maven profile for other systems than Windows adds this folder, so a Windows build keeps the real class.
 */
package com.sun.jna.platform.win32;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

public abstract class Advapi32Util {

    /**
     * @throws RuntimeException when the value is absent, as the real one throws Win32Exception
     */
    public static String registryGetStringValue(WinReg.HKEY root, String key, String value) {
        // Roots other than HKEY_CURRENT_USER read as HKEY_LOCAL_MACHINE here; JNA opens the given
        // root.
        String path = (WinReg.HKEY_CURRENT_USER.equals(root) ? "HKEY_CURRENT_USER\\" : "HKEY_LOCAL_MACHINE\\") + key;
        try (Stream<String> lines = Files.lines(Paths.get(System.getenv("REGISTRY_FILE")))) {
            return lines.map(line -> line.split("\t", 3))
                    .filter(fields -> fields.length == 3 && fields[0].equalsIgnoreCase(path) && fields[1].equalsIgnoreCase(value))
                    .map(fields -> fields[2])
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("registry value not found: " + path + "\\" + value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

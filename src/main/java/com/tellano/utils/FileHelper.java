/*
 * Two file helpers: a byte-for-byte copy streamed through an 8 KB buffer, and a directory creation
 * that also succeeds when the folder already exists.
 */
package com.tellano.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    // Copies the bytes of from to to, replacing it; to's folder must exist.
    public static void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static void createDirectory(File dir) throws IOException {
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. A plain file at that path fails both checks and throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }
}

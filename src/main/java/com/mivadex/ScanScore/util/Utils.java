/*
 * Formats a file for log lines as its absolute path plus whether it is missing, a directory or a
 * file; a null file gives "null".
 */
package com.mivadex.ScanScore.util;

import androidx.annotation.Nullable;

import java.io.File;

public class Utils {
    /**
     * The path with what is there, for log lines, e.g. "/sdcard/x (missing)".
     */
    public static String toDebugString(@Nullable File file) {
        if (file == null) {
            return "null";
        }
        String kind = !file.exists() ? "missing" : file.isDirectory() ? "directory" : "file";
        return file.getAbsolutePath() + " (" + kind + ")";
    }
}

package com.dalnevia.libfilemng.safpermrequest;

import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * File operations on paths the app may write.
 */
public final class SafFileUtils {
    private SafFileUtils() {
    }

    /** Copies src over dest (made or replaced). */
    public static void copyFile(File src, File dest) throws IOException {
        FileUtils.copyFile(src, dest);
    }
}

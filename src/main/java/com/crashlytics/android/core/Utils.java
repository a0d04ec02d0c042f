/*
 * Trims a directory down to a file cap by deleting the files that sort first under the caller's
 * comparator, optionally counting only names a filter accepts.
 */
package com.crashlytics.android.core;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

final class Utils {
    /**
     * Accepts every name, so the three-argument overload caps all entries in the directory.
     */
    private static final FilenameFilter ALL_FILES_FILTER = new FilenameFilter() {
        @Override
        public final boolean accept(File dir, String filename) {
            return true;
        }
    };

    private Utils() {
    }

    static int capFileCount(File directory, int maxFiles, Comparator<File> comparator) {
        return capFileCount(directory, ALL_FILES_FILTER, maxFiles, comparator);
    }

    /**
     * Returns the count kept: with 7 files and maxFiles 5, the first two in sorted order are
     * deleted and 5 is returned. The count drops even when a delete fails.
     */
    static int capFileCount(File directory, FilenameFilter filter, int maxFiles, Comparator<File> comparator) {
        File[] files = directory.listFiles(filter);
        // listFiles gives null when the path is not a readable directory.
        if (files == null) {
            return 0;
        }
        int numRetained = files.length;
        Arrays.sort(files, comparator);
        for (File file : files) {
            if (numRetained <= maxFiles) {
                break;
            }
            file.delete();
            numRetained--;
        }
        return numRetained;
    }
}

package com.dalnevia.libfilemng.fragment.analyze;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The files of one category found under a folder, and their total size.
 */
public class ItemsListenerHolder {
    public final List<File> files = new ArrayList<>();
    public long size;

    void add(File file) {
        files.add(file);
        size += file.length();
    }
}

package com.dalnevia.libfilemng.fragment.analyze;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Sorts the files under a folder (all levels) into categories. A scan cancelled meanwhile stops
 * early with what it found.
 */
public class CategoryScanner {
    public volatile boolean canceled;

    public Map<Category, ItemsListenerHolder> scan(File dir) {
        Map<Category, ItemsListenerHolder> found = new EnumMap<>(Category.class);
        walk(dir, found);
        return found;
    }

    private void walk(File dir, Map<Category, ItemsListenerHolder> found) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (canceled)
                return;
            if (file.isDirectory()) {
                walk(file, found);
                continue;
            }
            Category category = categoryOf(file);
            ItemsListenerHolder holder = found.get(category);
            if (holder == null)
                found.put(category, holder = new ItemsListenerHolder());
            holder.add(file);
        }
    }

    /** The first category whose filter takes the file's name; Other takes the rest. */
    public static Category categoryOf(File file) {
        for (Category category : Category.values())
            if (category != Category.Other && category.flt.matchScore(file.getName()) > 0)
                return category;
        return Category.Other;
    }

    /** The size of the files of the category under the folder (all levels). */
    public static long sizeOf(File dir, Category category) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null)
            return 0;
        for (File file : files)
            size += file.isDirectory() ? sizeOf(file, category) : categoryOf(file) == category ? file.length() : 0;
        return size;
    }
}

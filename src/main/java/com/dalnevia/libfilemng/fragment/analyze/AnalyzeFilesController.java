/*
 * Builds the analyzer's rows for the fragment's folder from results kept in AnalyzeCache, loading
 * them there first when none are kept. It reads the fragment's folder, loaders, category mode and
 * category. After each listing it writes the fragment's cachedDirSize. A cancelled load makes it
 * return a null listing.
 */
package com.dalnevia.libfilemng.fragment.analyze;

import android.net.Uri;

import com.dalnevia.libfilemng.entry.AnalyzeCategoryEntry;
import com.dalnevia.libfilemng.entry.AnalyzeListEntry;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The analyzer's listing of its folder, with the sizes the walk found. A plain folder lists its
 * files and folders, each with everything in it; the ALL mode lists the categories of all the
 * files below; ONE and FLT list what holds files of one category, with the size of those.
 * Hidden entries are left out (unless showHiddenFiles) but counted in the folder's size.
 */
public class AnalyzeFilesController extends DirLoader {
    public boolean showHiddenFiles;
    private final AnalyzeDirFragment fragment;

    public AnalyzeFilesController(AnalyzeDirFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public DirListing loadEntries(ListingRequest request) {
        File dir = fragment.dirFile;
        if (!dir.isDirectory())
            return new DirListing(null, new FolderNotFoundException(dir.getPath()));
        // The folder sizes come from the fragment's walk. A cancelled walk gives null, so no
        // listing is built.
        DirSizeCache sizes = AnalyzeCache.INSTANCE.get(fragment.dirSizeLoader);
        if (sizes == null)
            return null;
        // getSize gives -1 for a folder the walk did not reach; it counts as 0 here, so every
        // percentage is taken of 0.
        long dirSize = Math.max(0, sizes.getSize(dir));
        List<IListEntry> entries = new ArrayList<>();
        if (fragment.getCategoryMode() == AnalyzeDirFragment.CategoryMode.ALL) {
            Map<Category, ItemsListenerHolder> categories = AnalyzeCache.INSTANCE.get(fragment.categoryLoader);
            if (categories == null)
                return null;
            for (Map.Entry<Category, ItemsListenerHolder> found : categories.entrySet()) {
                Category category = found.getKey();
                ItemsListenerHolder holder = found.getValue();
                // The count is the number of files found in the category under the folder.
                String count = category.getPluralString(holder.files.size(), "");
                entries.add(new AnalyzeCategoryEntry(Uri.fromFile(dir), category.getDisplayName(), count, holder.size, category,
                        AnalyzeDirFragment.formatPercent(dirSize, holder.size), AnalyzeDirFragment.CategoryMode.ALL));
            }
            fragment.cachedDirSize = 0;
            return new DirListing(entries);
        }
        Category category = fragment.getCategory();
        long listed = 0;
        File[] files = dir.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (!showHiddenFiles && file.getName().startsWith("."))
                continue;
            long size;
            // Without a category, a folder counts everything in it, as the walk found it. With a
            // category, only that category's files count, found by a fresh scan of the folder.
            if (category == null)
                size = file.isDirectory() ? Math.max(0, sizes.getSize(file)) : file.length();
            else if (file.isDirectory())
                size = CategoryScanner.sizeOf(file, category);
            else
                size = CategoryScanner.categoryOf(file) == category ? file.length() : 0;
            // In a category mode, rows holding nothing of the category are left out.
            if (category != null && size == 0)
                continue;
            AnalyzeListEntry entry = new AnalyzeListEntry(file, size, AnalyzeDirFragment.formatPercent(dirSize, size));
            entry.cat = category;
            entries.add(entry);
            listed += size;
        }
        // The part of the folder's size that no row shows, such as hidden entries. For example,
        // dirSize 100 and listed 70 gives 30. It is clamped at 0 when files grew after the walk.
        fragment.cachedDirSize = category == null ? Math.max(0, dirSize - listed) : 0;
        return new DirListing(entries);
    }
}

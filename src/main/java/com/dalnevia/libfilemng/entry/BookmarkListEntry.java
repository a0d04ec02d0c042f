package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.bookmarks.BookmarkManager;

import java.io.File;

/**
 * A favourite that is a local file or folder. It shows the name the favourite was saved under;
 * renaming it renames only the favourite.
 */
public class BookmarkListEntry extends FileListEntry {

    private String title;

    public BookmarkListEntry(File file, String title) {
        super(file);
        this.title = title;
        setBookmark(true);
        setupIcon();
    }

    @Override
    public String getName() {
        return title != null ? title : super.getName();
    }

    @Override
    public void doRename(String name) {
        BookmarkManager.renameBookmark(getUri().toString(), name);
        title = name;
    }
}

package com.dalnevia.libfilemng.entry;

import java.io.File;

/**
 * A file in the trash, with the id of its row there.
 */
public class TrashFileEntry extends FileListEntry {

    public final long _idInTrash;

    public TrashFileEntry(File file, long idInTrash) {
        super(file);
        _idInTrash = idInTrash;
    }
}

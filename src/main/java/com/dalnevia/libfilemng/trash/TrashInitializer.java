package com.dalnevia.libfilemng.trash;

/**
 * Readies the trash before files are moved there.
 */
public final class TrashInitializer {

    private TrashInitializer() {
    }

    /**
     * Opens (and on first use creates) the trash database.
     */
    public static void init() {
        new TrashDao().helper.getWritableDatabase();
    }
}

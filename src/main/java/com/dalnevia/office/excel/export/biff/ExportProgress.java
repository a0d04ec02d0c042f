package com.dalnevia.office.excel.export.biff;

/**
 * Progress of a binary (xls) export, and the next free drawing object id while sheets are written.
 */
public abstract class ExportProgress {
    /** The id the next new drawing object gets. */
    public static int nextObjectId = 1;

    public abstract void setProgress(int progress);
}

package com.dalnevia.office.excel.g;

/**
 * How far a save has got.
 */
public final class ProgressTracker {

    private ProgressTracker() {
    }

    /** Told the progress of a save, 0 to 100. */
    public interface ProgressHandle {
        void setProgress(int progress);
    }
}

package com.dalnevia.office.ui;

/**
 * A screen that shows the progress of its document's work (loading, saving) in its own bar.
 */
public interface ProgressHost
{
    void setBusy(boolean busy);

    void setProgressIndeterminate(boolean indeterminate);

    void setProgressPercent(int percent);

    /** Hides the toolbars while the work needs the whole screen. */
    void setToolbarSuppressed(boolean suppressed);
}

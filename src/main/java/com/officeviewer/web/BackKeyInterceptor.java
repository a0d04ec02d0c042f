package com.officeviewer.web;

/**
 * Gets the back key first, e.g. to ask before unsaved changes are dropped.
 */
public interface BackKeyInterceptor
{
    /** @return true if the back press was handled here (e.g. a confirmation is shown). */
    boolean showExitConfirm();
}

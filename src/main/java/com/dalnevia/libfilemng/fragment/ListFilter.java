package com.dalnevia.libfilemng.fragment;

/**
 * A filter a file list is shown with.
 */
public interface ListFilter {

    /**
     * True when archives are not to be opened as folders under this filter.
     */
    boolean isArchiveBlocked();
}

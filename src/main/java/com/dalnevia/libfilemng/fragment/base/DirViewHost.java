package com.dalnevia.libfilemng.fragment.base;

/**
 * The folder view an entry list belongs to (a BasicDirFragment), as its rows see it.
 */
public interface DirViewHost {

    /**
     * Whether rows show file thumbnails (outside list mode).
     */
    boolean isThumbnailsEnabled();

    /**
     * Whether this is a secured folder shown as a grid (no check boxes there).
     */
    boolean isGridSecured();
}

package com.dalnevia.libfilemng.fragment;

import android.net.Uri;

public interface IFilesController {

    /**
     * A fragment that lists the files of one folder.
     */
    interface IFilesContainer {
        Uri getUri();

        /** Lists only the files that pass (folders always); null lists all. */
        void setVisibilityFilter(com.dalnevia.libfilemng.filters.FileExtFilter filter);

        void setSort(com.dalnevia.libfilemng.fragment.base.DirSort sort, boolean reverse);

        void setViewMode(com.dalnevia.libfilemng.fragment.base.DirViewMode mode);
    }
}

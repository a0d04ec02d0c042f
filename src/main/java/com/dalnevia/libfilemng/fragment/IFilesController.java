package com.dalnevia.libfilemng.fragment;

import android.net.Uri;

public interface IFilesController {

    /** Shows the fragment over the one shown now (it goes back to that one). */
    void openFragment(android.support.v4.app.Fragment fragment);

    /**
     * A fragment that lists the files of one folder.
     */
    interface IFilesContainer {
        Uri getUri();

        /** Lists only the files that pass (folders always); null lists all. */
        void setVisibilityFilter(com.dalnevia.libfilemng.filters.FileExtFilter filter);

        void setSort(com.dalnevia.libfilemng.fragment.base.DirSort sort, boolean reverse);

        void setViewMode(com.dalnevia.libfilemng.fragment.base.DirViewMode mode);

        /** How an analyzer list sums its folder: by folders (Dir) or by a category's files. */
        enum AnalyzerMode {
            Dir, Category
        }

        /** The analyzer list's mode; null for a list that is no analyzer. */
        default AnalyzerMode getAnalyzerMode() {
            return null;
        }
    }
}

package com.dalnevia.libfilemng.fragment;

import android.net.Uri;

public interface IFilesController {

    /**
     * A fragment that lists the files of one folder.
     */
    interface IFilesContainer {
        Uri getUri();

        enum AnalyzerMode {
            Dir, Category
        }
    }
}

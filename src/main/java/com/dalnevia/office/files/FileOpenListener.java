package com.dalnevia.office.files;

import android.net.Uri;

/**
 * Opens files picked in the browser and records opened files in the recents.
 */
public interface FileOpenListener {

    void openFile(Uri uri, String extension, boolean readOnly);

    void onFileOpened(String title, String path, String extension, long time, boolean shared);
}

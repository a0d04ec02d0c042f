package com.dalnevia.office.files;

import android.os.Bundle;

/**
 * Creates a new document of a type; location names the screen that asked, for statistics.
 */
public interface INewFileListener {

    void onNewFileRequested(NewFileType type, String location);

    void onNewFileRequested(NewFileType type, String location, Bundle bundle);
}

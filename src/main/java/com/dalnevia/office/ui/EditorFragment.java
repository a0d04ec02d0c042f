package com.dalnevia.office.ui;

import android.app.Dialog;
import android.view.KeyEvent;

import java.io.File;

/**
 * The editor fragment that a FileOpenActivity hosts: the activity hands it its keys, dialogs,
 * licence changes and end.
 */
public interface EditorFragment
{
    /** The document's working file (its copy in the temp folder), or null. */
    File getDataFile();

    String getDocumentName();

    /** Lets go of the document; the activity is finishing. */
    void releaseContent();

    Dialog createDialog(int id);

    void prepareDialog(int id, Dialog dialog);

    void onHostRestart();

    void onHostMenuClosed();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean dispatchKeyEvent(KeyEvent event);

    void onLicenseChanged(boolean hasPremium, int action);
}

package com.fenlerel.android;

import java.io.File;

/**
 * An activity that shows a document: its working file and its name.
 */
public interface ActivityCallback
{
    File getDataFile();

    String getDocumentName();
}

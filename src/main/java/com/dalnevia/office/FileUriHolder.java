package com.dalnevia.office;

import android.net.Uri;

/**
 * An activity that keeps the URI of the file it shows.
 */
public interface FileUriHolder
{
    Uri getFileUri();

    void setFileUri(Uri fileUri);
}

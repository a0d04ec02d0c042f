package com.dalnevia.office.files;

import android.net.Uri;

/**
 * A screen that can open another document (a link or an attachment in the shown one).
 */
public interface ItemsListenerHolder
{
    void launchDocument(Uri uri, String type, boolean isLocked);
}

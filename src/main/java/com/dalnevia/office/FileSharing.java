package com.dalnevia.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dalnevia.provider.EntryUriProvider;

import java.io.File;

/** Hands a file of the program (an exported PDF) to another app through ACTION_SEND. */
public final class FileSharing {

    private FileSharing() {
    }

    /**
     * The file goes out under a content uri of the entry provider, read permission granted; with
     * chooser the user picks the app every time. No app to take it: nothing happens.
     */
    public static void share(Activity activity, File file, String name, String mimeType, boolean chooser) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, EntryUriProvider.toContentUri(Uri.fromFile(file)));
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooser ? Intent.createChooser(intent, name) : intent);
        } catch (ActivityNotFoundException e) {
            // no app takes the file
        }
    }
}

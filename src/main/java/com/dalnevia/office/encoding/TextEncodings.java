package com.dalnevia.office.encoding;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalnevia.libfilemng.DialogCallback;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Set;

/**
 * Asking the user for the text encoding of a plain-text file.
 */
public final class TextEncodings {

    /** Asks someone who can show dialogs for an encoding; the answer goes to callback. */
    public interface Provider {
        void requestTextEncoding(Callback callback);
    }

    /** Hears the encoding chosen; null when the user chose none. */
    public interface Callback {
        void setEncoding(String encoding);
    }

    private TextEncodings() {
    }

    /** The names of the encodings this device can decode. */
    public static String[] getEncodings() {
        Set<String> names = Charset.availableCharsets().keySet();
        return names.toArray(new String[names.size()]);
    }

    /** Tells callback, once the encoding dialog closes, which encoding was chosen for file. */
    public static DialogInterface.OnDismissListener createDismissListener(final Callback callback, final File file) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String encoding = dialog instanceof TextEncodingDialog ? ((TextEncodingDialog) dialog).getSelectedEncoding() : null;
                callback.setEncoding(encoding);
            }
        };
    }

    /** Shows the encoding dialog for file in the activity of the dialog host. */
    public static void showEncodingDialog(DialogCallback dialogCallback, Activity activity, File file, Callback callback) {
        new TextEncodingDialog(activity, createDismissListener(callback, file), file, getEncodings()).showIn(activity);
    }
}

package com.dalnevia.office.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.DragEvent;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.fenlerel.android.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Helpers for the system clipboard's and drag and drop's clips of the suite's editors. */
public final class ClipboardUtils {
    /** The clip type that says the shared clipboard holds the clip's formatted text and graphics. */
    public static final String MIME_INTERMODULE = "application/ms_office_intermodule";

    private ClipboardUtils() {
    }

    /**
     * A clip of the text with the label, of the editor's own type (and plain text when withText); with
     * the shared clipboard's content when withGraphic (a picture copied there).
     */
    public static ClipData createClipData(String text, String label, boolean withText, String mimeType, boolean withGraphic) {
        List<String> types = new ArrayList<>();
        types.add(mimeType);
        if (withText)
            types.add(ClipDescription.MIMETYPE_TEXT_PLAIN);
        if (withGraphic)
            types.add(MIME_INTERMODULE);
        return new ClipData(new ClipDescription(label, types.toArray(new String[0])), new ClipData.Item(text));
    }

    /** Puts a picture on the shared clipboard (the stream is closed). */
    public static void copyImage(InputStream image, String fileName) {
        SharedClipboard clipboard = SharedClipboard.getInstance();
        clipboard.open();
        clipboard.addGraphic(new CGraphicsProperties(), image, fileName);
        clipboard.close();
    }

    /** Takes content dropped from another app, copied to a file. */
    public interface DropTarget {
        /** The file holds the content (its type and name as the other app gives them); true when taken. */
        boolean onContentDropped(File file, String mimeType, String name);
    }

    /**
     * A drop of another app's content (a URI in the clip, read with the permission the drop grants):
     * the first item the target takes is copied to a temporary file and handed to it. False when the
     * clip holds no content URI or the target takes none.
     */
    public static boolean handleDrop(DragEvent event, Activity activity, DropTarget target) {
        ClipData clip = event != null ? event.getClipData() : null;
        if (clip == null || activity == null || target == null)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            activity.requestDragAndDropPermissions(event);
        for (int i = 0; i < clip.getItemCount(); i++) {
            Uri uri = clip.getItemAt(i).getUri();
            if (uri == null)
                continue;
            String mimeType = activity.getContentResolver().getType(uri);
            if (mimeType == null && clip.getDescription() != null && clip.getDescription().getMimeTypeCount() > 0)
                mimeType = clip.getDescription().getMimeType(0);
            File file = null;
            try {
                file = File.createTempFile("drop", null, activity.getCacheDir());
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) {
                        file.delete();
                        continue;
                    }
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0)
                        out.write(buffer, 0, count);
                }
                if (target.onContentDropped(file, mimeType, displayName(activity, uri)))
                    return true;
                file.delete();
            } catch (IOException | SecurityException e) {
                // the item can't be read: the next one is tried
                if (file != null)
                    file.delete();
            }
        }
        return false;
    }

    private static String displayName(Activity activity, Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        } catch (RuntimeException e) {
            // no name column: the URI's last segment names it
        }
        String segment = uri.getLastPathSegment();
        return segment != null ? segment : "image";
    }

    /** The description of a drag's clip, or null. */
    public static ClipDescription getDescription(DragEvent event) {
        return event == null ? null : event.getClipDescription();
    }

    /** Whether the clip is of the type. */
    public static boolean hasMimeType(ClipData clip, String mimeType) {
        return clip != null && clip.getDescription() != null && clip.getDescription().hasMimeType(mimeType);
    }

    /** The clip's text, or null. */
    public static CharSequence getText(ClipData clip) {
        if (clip == null || clip.getItemCount() == 0)
            return null;
        ClipData.Item item = clip.getItemAt(0);
        return item.getText() != null ? item.getText() : item.coerceToText(AppContext.get());
    }
}

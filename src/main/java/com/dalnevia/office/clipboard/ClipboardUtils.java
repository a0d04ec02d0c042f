package com.dalnevia.office.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.fenlerel.android.AppContext;

import java.io.InputStream;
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

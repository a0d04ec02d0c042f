package com.fenlerel.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * The clipboard as the presentation editor uses it: what it copied (texts with their look,
 * shapes, slides) is kept while the program runs, and its text also goes to the system clipboard
 * (as HTML and plain text). When another program put something else there since, that text is
 * what is pasted.
 */
public final class ClipboardUnitFactory
{
    private static ClipboardUnit<?> stored;
    private static String storedText;

    /** What the clipboard holds now. */
    public final class Contents
    {
        public boolean hasText()
        {
            return stored != null || (systemText() != null && !systemText().isEmpty());
        }
    }

    public final Contents clipboard = new Contents();
    private final Context context;
    private final SlideShow document;
    private ClipboardManager manager;

    public ClipboardUnitFactory(Context context, SlideShow document)
    {
        this.context = context;
        this.document = document;
    }

    /** Starts using the clipboard. */
    public void open() throws IOException
    {
        if (context == null)
            throw new IOException("no context for the clipboard");
        manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = systemText();
        // another program copied since: the kept unit is not what the clipboard holds
        if (stored != null && storedText != null && text != null && !text.equals(storedText))
            stored = null;
    }

    public void close()
    {
        manager = null;
    }

    /** Forgets what was copied. */
    public void clear()
    {
        stored = null;
        storedText = null;
    }

    /** Puts HTML text (and its plain text) on the system clipboard. */
    public void writeText(String html)
    {
        String plain = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        storedText = plain;
        if (manager != null)
            manager.setPrimaryClip(ClipData.newHtmlText("presentation", plain, html));
    }

    /** Keeps what the editor copied. */
    public void writeUnit(ClipboardUnit<?> unit)
    {
        stored = unit;
        if (storedText == null)
            storedText = systemText();
    }

    /** What to paste: the unit copied last, or the system clipboard's text as a text. */
    public ClipboardUnit<?> readUnit()
    {
        if (stored != null)
            return stored;
        String text = systemText();
        if (text == null || text.isEmpty())
            return null;
        TextRun run = new TextRun((TextShape) null);
        run.d(text);
        return fromTextRun(run);
    }

    /** A text as what the editor pastes; null for none. */
    public static ClipboardUnit<TextRun> fromTextRun(TextRun run)
    {
        if (run == null)
            return null;
        List<TextRun> runs = new ArrayList<TextRun>(1);
        runs.add(run);
        return new ClipboardUnit<TextRun>(runs, 1);
    }

    private String systemText()
    {
        ClipboardManager m = manager != null ? manager
                : context != null ? (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE) : null;
        if (m == null || !m.hasPrimaryClip() || m.getPrimaryClip().getItemCount() == 0)
            return null;
        CharSequence text = m.getPrimaryClip().getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }
}

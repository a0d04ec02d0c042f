package com.fenlerel.edittext.conversion;

import android.text.Spanned;

import com.fenlerel.edittext.HyperlinkSpan;
import com.fenlerel.edittext.ParagraphSpan;
import com.fenlerel.edittext.RunSpan;
import com.fenlerel.edittext.SpanUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * Edited text back into the presentation's text: line breaks end paragraphs ('\r'), line
 * separators break lines within them ('\u000b'), each run span becomes a run of its look with the
 * paragraph properties of its paragraph span, hyperlink spans hyperlinks.
 */
public final class TextRunConverter
{
    private TextRunConverter()
    {
    }

    /** Fills the text run (its text, runs and hyperlinks replaced) from the edited text. */
    public static TextRun toTextRun(TextRun target, Spanned text)
    {
        String plain = text.toString().replace('\n', '\r').replace('\u2028', '\u000b');
        target._textBuilder.setLength(0);
        target._rtRuns.clear();
        RunSpan[] runs = SpanUtils.getSpans(text, RunSpan.class, 0, text.length());
        int position = 0;
        for (RunSpan span : runs)
        {
            int start = Math.max(position, text.getSpanStart(span));
            int end = text.getSpanEnd(span);
            if (start > position)
                append(target, plain, position, start, runs.length > 0 ? runs[0] : null, text);
            if (end > start)
                append(target, plain, start, end, span, text);
            position = Math.max(position, end);
        }
        if (position < plain.length() || target._rtRuns.isEmpty())
            append(target, plain, position, plain.length(), runs.length > 0 ? runs[runs.length - 1] : null, text);
        List<Hyperlink> links = new ArrayList<Hyperlink>();
        for (HyperlinkSpan span : text.getSpans(0, text.length(), HyperlinkSpan.class))
        {
            Hyperlink link = new Hyperlink();
            link.a(span.type);
            link._title = "";
            link._address = span.url;
            link._startIndex = text.getSpanStart(span);
            link._endIndex = text.getSpanEnd(span);
            links.add(link);
        }
        target._hyperlinks = links.toArray(new Hyperlink[0]);
        return target;
    }

    /** Appends [start, end) in the look of the span, cut at paragraph ends. */
    private static void append(TextRun target, String plain, int start, int end, RunSpan span, Spanned text)
    {
        int from = start;
        do
        {
            int cut = plain.indexOf('\r', from);
            int to = cut >= 0 && cut < end ? cut + 1 : end;
            RichTextRun run = span != null ? new RichTextRun(target, span.getStyle()) : new RichTextRun(target, 0, 0);
            ParagraphSpan paragraph = SpanUtils.getSpanAt(text, Math.min(from + 1, text.length()), ParagraphSpan.class);
            if (paragraph != null)
            {
                run._props._props[0] = new TextProps(paragraph.getStyle()._props._props[0]);
                run.i(paragraph.getLevel());
            }
            target.a(plain.substring(from, to), run);
            from = to;
        }
        while (from < end);
    }
}

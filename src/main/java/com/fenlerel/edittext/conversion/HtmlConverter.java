/*
 * Converts spanned text to an HTML string. toHtml cuts the plain text at each '\n' into paragraphs
 * and hands each range to paragraph. paragraph walks the run spans in order, writing styled spans
 * and plain encoded text for the gaps between runs. link writes the part of each run, wrapped in
 * an anchor when a hyperlink span lies over it.
 */
package com.fenlerel.edittext.conversion;

import android.text.Spanned;

import com.fenlerel.edittext.HyperlinkSpan;
import com.fenlerel.edittext.RunSpan;
import com.fenlerel.edittext.SpanUtils;
import com.fenlerel.edittext.TextUtils;

/**
 * Edited text as HTML for other programs: a paragraph per line, each run a span with its font,
 * size, colour and style, hyperlinks as links.
 */
public final class HtmlConverter
{
    private HtmlConverter()
    {
    }

    public static String toHtml(Spanned text)
    {
        StringBuilder html = new StringBuilder("<html><body>");
        String plain = text.toString();
        int start = 0;
        // The bound includes the length, so text ending in '\n' still gets an empty last
        // paragraph: "a\n" gives "<p>a</p><p></p>", and empty text gives one empty paragraph.
        while (start <= plain.length())
        {
            int end = plain.indexOf('\n', start);
            if (end < 0)
                end = plain.length();
            html.append("<p>");
            paragraph(html, text, start, end);
            html.append("</p>");
            if (end >= plain.length())
                break;
            start = end + 1;
        }
        return html.append("</body></html>").toString();
    }

    private static void paragraph(StringBuilder html, Spanned text, int start, int end)
    {
        RunSpan[] runs = SpanUtils.getSpans(text, RunSpan.class, start, end);
        int position = start;
        for (RunSpan run : runs)
        {
            // Clamping to position keeps overlapping runs from writing the same characters twice.
            int from = Math.max(position, text.getSpanStart(run));
            int to = Math.min(end, text.getSpanEnd(run));
            if (from > position)
                html.append(TextUtils.htmlEncode(text.subSequence(position, from).toString()));
            if (to > from)
            {
                html.append("<span style=\"");
                if (run.fontName != null)
                    html.append("font-family:'").append(TextUtils.htmlEncode(run.fontName)).append("';");
                html.append("font-size:").append(run.getFontSize()).append("pt;");
                // The mask drops the alpha byte: 0xFF336699 becomes "color:#336699;".
                html.append(String.format("color:#%06X;", run.getColor() & 0xFFFFFF));
                if (run.isBold())
                    html.append("font-weight:bold;");
                if (run.isItalic())
                    html.append("font-style:italic;");
                // Both flags give "text-decoration:underline line-through;", and one flag gives
                // only its own word.
                if (run.isUnderlined() || run.isStrikethrough())
                    html.append("text-decoration:").append(run.isUnderlined() ? "underline" : "")
                            .append(run.isUnderlined() && run.isStrikethrough() ? " " : "")
                            .append(run.isStrikethrough() ? "line-through" : "").append(';');
                html.append("\">");
                link(html, text, from, to);
                html.append("</span>");
            }
            // Position only moves forward, so a run ending before an earlier one does not rewind
            // it.
            position = Math.max(position, to);
        }
        if (position < end)
            html.append(TextUtils.htmlEncode(text.subSequence(position, end).toString()));
    }

    private static void link(StringBuilder html, Spanned text, int from, int to)
    {
        HyperlinkSpan[] links = text.getSpans(from, to, HyperlinkSpan.class);
        String part = TextUtils.htmlEncode(text.subSequence(from, to).toString());
        // The first hyperlink span found over the range decides the link for the whole part.
        if (links.length > 0 && links[0].url != null)
            html.append("<a href=\"").append(TextUtils.htmlEncode(links[0].url)).append("\">").append(part).append("</a>");
        else
            html.append(part);
    }
}

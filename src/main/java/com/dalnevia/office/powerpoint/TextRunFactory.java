package com.dalnevia.office.powerpoint;

import android.text.Spanned;

import com.fenlerel.android.wrappers.SpannableWrapper;
import com.fenlerel.edittext.HyperlinkSpan;
import com.fenlerel.edittext.ParagraphSpan;
import com.fenlerel.edittext.RunSpan;

import java.util.List;

import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * A shape's text as edited text: paragraphs end with line breaks, each run of the text becomes a
 * run span of its look, each paragraph a paragraph span, hyperlinks hyperlink spans. The spans'
 * looks are copies that resolve what they do not state through the shape's text, as the slide
 * draws it.
 */
public final class TextRunFactory
{
    private static final int FLAGS = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;

    private TextRunFactory()
    {
    }

    /** The text of the shape (type 0 a slide's shape, 2 a notes page's). */
    public static SpannableWrapper create(TextShape shape, DocumentSource source, int slideIndex, int type)
    {
        return create(shape.getTextRun(), shape);
    }

    /** A text (of the shape or pasted into it) as edited text in the shape. */
    public static SpannableWrapper create(TextRun run, TextShape shape)
    {
        TextRun owner = shape != null ? shape.getTextRun() : run;
        String plain = run.f().replace('\r', '\n').replace('\u000b', '\u2028');
        SpannableWrapper text = new SpannableWrapper(plain);
        for (RichTextRun r : run._rtRuns)
        {
            int start = Math.min(plain.length(), r._start);
            int end = Math.min(plain.length(), r._start + r._length);
            if (end > start)
                text.setSpan(new RunSpan(new RichTextRun(owner, r)), start, end, FLAGS);
        }
        for (List<RichTextRun> paragraph : run.g())
        {
            if (paragraph.isEmpty())
                continue;
            RichTextRun first = paragraph.get(0);
            RichTextRun last = paragraph.get(paragraph.size() - 1);
            int start = Math.min(plain.length(), first._start);
            int end = Math.min(plain.length(), last._start + last._length);
            if (end > start)
                text.setSpan(new ParagraphSpan(new RichTextRun(owner, first)), start, end, FLAGS);
        }
        // text without runs (or empty text) takes the look of its first run or the text's default look
        RichTextRun look = run._rtRuns.isEmpty() ? new RichTextRun(owner, 0, 0) : new RichTextRun(owner, run._rtRuns.get(0));
        int flags = plain.isEmpty() ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : FLAGS;
        if (text.getSpans(0, plain.length(), RunSpan.class).length == 0)
            text.setSpan(new RunSpan(look), 0, plain.length(), flags);
        if (text.getSpans(0, plain.length(), ParagraphSpan.class).length == 0)
            text.setSpan(new ParagraphSpan(new RichTextRun(owner, look)), 0, plain.length(), flags);
        com.fenlerel.edittext.SpanUtils.normalizeRunSpans(text);
        com.fenlerel.edittext.SpanUtils.normalizeParagraphSpans(text);
        for (Hyperlink link : run._hyperlinks)
        {
            int start = Math.max(0, Math.min(plain.length(), link._startIndex));
            int end = Math.max(start, Math.min(plain.length(), link._endIndex));
            if (end > start)
                text.setSpan(new HyperlinkSpan(link._type, link._address), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}

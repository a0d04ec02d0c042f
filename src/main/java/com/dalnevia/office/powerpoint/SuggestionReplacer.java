package com.dalnevia.office.powerpoint;

import android.text.Spannable;

import com.fenlerel.android.wrappers.SpannableWrapper;
import com.fenlerel.edittext.RunSpan;
import com.fenlerel.edittext.SpanUtils;
import com.fenlerel.util.Pair;

import java.util.Locale;

import org.apache.poi.hslf.model.TextShape;

/**
 * Puts a spell checker's suggestion in the place of a word of a shape's text: at one place, or for
 * every whole-word match of the word (of the checker's language) in the shape.
 */
public final class SuggestionReplacer
{
    private SuggestionReplacer()
    {
    }

    /**
     * Replaces every whole-word match of the word in the shape's text written in the language
     * (any language when null); the new text and the number of replacements, or null for none.
     */
    public static Pair<Spannable, Integer> replace(TextShape shape, String language, String word, String replacement,
            boolean matchCase, int slideIndex, DocumentSource source)
    {
        SpannableWrapper text = TextRunFactory.create(shape, source, slideIndex, 0);
        String find = matchCase ? word : word.toLowerCase(Locale.ROOT);
        int count = 0;
        int from = 0;
        while (true)
        {
            String plain = matchCase ? text.toString() : text.toString().toLowerCase(Locale.ROOT);
            int at = plain.indexOf(find, from);
            if (at < 0 || find.isEmpty())
                break;
            int end = at + find.length();
            if (isWordEdge(plain, at - 1) && isWordEdge(plain, end) && inLanguage(text, at, language))
            {
                text.replace(at, end, replacement);
                count++;
                from = at + replacement.length();
            }
            else
                from = at + 1;
        }
        if (count == 0)
            return null;
        SpanUtils.normalizeRunSpans(text);
        SpanUtils.normalizeParagraphSpans(text);
        return new Pair<Spannable, Integer>(text, count);
    }

    /** Puts the suggestion in the place of [from, to) of the shape's text. */
    public static void replace(TextShape shape, String suggestion, int from, int to, SpannableWrapper text,
            boolean rtl, int slideIndex, DocumentSource source)
    {
        int start = Math.max(0, Math.min(from, text.length()));
        int end = Math.max(start, Math.min(to, text.length()));
        text.replace(start, end, suggestion);
        SpanUtils.normalizeRunSpans(text);
        SpanUtils.normalizeParagraphSpans(text);
    }

    private static boolean isWordEdge(String text, int position)
    {
        return position < 0 || position >= text.length() || !Character.isLetterOrDigit(text.charAt(position));
    }

    private static boolean inLanguage(Spannable text, int position, String language)
    {
        if (language == null)
            return true;
        RunSpan span = SpanUtils.getSpanAt(text, position + 1, RunSpan.class);
        String own = span != null ? span.getLanguage() : null;
        return own == null || own.regionMatches(true, 0, language, 0, Math.min(2, language.length()));
    }
}

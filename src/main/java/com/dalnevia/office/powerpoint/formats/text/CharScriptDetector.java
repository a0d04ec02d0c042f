/*
 * Gives each character a font slot and splits text into the longest runs of one slot, appending
 * each run to a TextRun as its own RichTextRun. detectSpans calls getScript per character and
 * records each span's slot with its rich run.
 */
package com.dalnevia.office.powerpoint.formats.text;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * Which font slot a character is drawn with: 0 Latin, 1 complex script (Arabic, Hebrew, Thai,
 * Indic), 2 East Asian, 3 symbol.
 */
public final class CharScriptDetector {
    /** A span of one script: its font slot and the run made for it. */
    public static final class FormatSpan {
        public final int fontSlot;
        public final RichTextRun textRun;

        FormatSpan(int fontSlot, RichTextRun textRun) {
            this.fontSlot = fontSlot;
            this.textRun = textRun;
        }
    }

    private CharScriptDetector() {
    }

    public static int getScript(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        // UnicodeBlock.of gives null for code points outside every block, and these fall back to
        // slot 0.
        if (block == null) return 0;
        if (block == Character.UnicodeBlock.PRIVATE_USE_AREA) return 3;
        if (block == Character.UnicodeBlock.ARABIC || block == Character.UnicodeBlock.HEBREW
                || block == Character.UnicodeBlock.THAI || block == Character.UnicodeBlock.DEVANAGARI
                || block == Character.UnicodeBlock.BENGALI || block == Character.UnicodeBlock.TAMIL
                || block == Character.UnicodeBlock.SYRIAC || block == Character.UnicodeBlock.THAANA) {
            return 1;
        }
        // The block tests run first, so the script test sees only characters outside those blocks.
        // U+3001 has script COMMON, but its CJK_SYMBOLS_AND_PUNCTUATION block gives it slot 2.
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            return 2;
        }
        return 0;
    }

    /** Appends text to a run, one rich run a script, and answers the spans. */
    public static List<FormatSpan> detectSpans(String text, TextRun run) {
        List<FormatSpan> spans = new ArrayList<FormatSpan>();
        int start = 0;
        // Characters are judged one UTF-16 unit at a time, so each half of a surrogate pair falls
        // in a surrogate block and gets slot 0. Empty text returns an empty list without touching
        // the run.
        while (start < text.length()) {
            int script = getScript(text.charAt(start));
            // The span grows while the slot stays the same: "ab日本" gives the spans "ab" (0) and
            // "日本" (2).
            int end = start + 1;
            while (end < text.length() && getScript(text.charAt(end)) == script) end++;
            RichTextRun rt = new RichTextRun(run, 0, 0);
            run.a(text.substring(start, end), rt);
            spans.add(new FormatSpan(script, rt));
            start = end;
        }
        return spans;
    }
}

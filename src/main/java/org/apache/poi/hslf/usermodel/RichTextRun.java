package org.apache.poi.hslf.usermodel;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextProp;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;

/**
 * A run of text of one look within a TextRun. A property it does not state itself comes from its
 * text's level style, then the master shape's text, then the master's style for the text type, then
 * the presentation's defaults.
 */
public class RichTextRun {
    public TextRun _run;
    public int _start;
    public int _length;
    public RunProps _props = new RunProps();
    public int _level;

    public RichTextRun(TextRun run, int start, int length) {
        _run = run;
        _start = start;
        _length = length;
    }

    public RichTextRun(TextRun run, int start, int length, TextProps paragraph, TextProps character) {
        this(run, start, length);
        a(paragraph, character);
    }

    /** A run in the look of another, for the given text. */
    public RichTextRun(TextRun run, RichTextRun look) {
        this(run, look._start, look._length);
        _props = new RunProps(look._props);
        _level = look._level;
    }

    public final void a(TextProps paragraph, TextProps character) {
        _props._props[0] = paragraph == null ? new TextProps() : paragraph;
        _props._props[1] = character == null ? new TextProps() : character;
        _level = Math.max(0, Math.min(8, _props._props[0]._level));
    }

    /** Sets the extra paragraph style (binary files). */
    public final void c(TextProps props) {
        _props._props[2] = props;
    }

    /** Sets a paragraph property. */
    public final void a(int id, Object value) {
        _props._props[0].a(new TextProp(id, value));
    }

    /** Sets a character property. */
    public final void b(int id, Object value) {
        _props._props[1].a(new TextProp(id, value));
    }

    public final void i(int level) {
        _level = Math.max(0, Math.min(8, level));
        _props._props[0]._level = _level;
    }

    /** The run's text. */
    public final String getText() {
        int end = Math.min(_run._textBuilder.length(), _start + _length);
        return _run._textBuilder.substring(Math.min(_start, end), end);
    }

    /** The name of the run's font, or null. */
    public final String C() {
        return fontName(d(8));
    }

    /** The name of the paragraph's bullet font (5), or null. */
    public final String s() {
        return fontName(paragraphValue(5));
    }

    private String fontName(Object value) {
        TextShape shape = _run == null ? null : _run._shape;
        Sheet sheet = shape == null ? null : shape.getSheet();
        return sheet == null ? (value instanceof String ? (String) value : null) : sheet.a(value, null);
    }

    /** A character property as drawn, or null. */
    public final Object d(int id) {
        return resolve(false, id);
    }

    /** A paragraph property as drawn, or null. */
    public final Object paragraphValue(int id) {
        return resolve(true, id);
    }

    /** A boolean paragraph property as drawn (bullet 0, hardfont 1, hardcolor 2, hardsize 3, autonumber 22). */
    public final org.apache.poi.hslf.b.OptionalBoolean e(int id) {
        return org.apache.poi.hslf.b.OptionalBoolean.of(resolve(true, id));
    }

    /** A boolean character property as drawn (bold 0, italic 1, underline 2, shadow 3, strike 6...). */
    public final org.apache.poi.hslf.b.OptionalBoolean f(int id) {
        return org.apache.poi.hslf.b.OptionalBoolean.of(resolve(false, id));
    }

    /** The flag a property states (unset for none). */
    public static org.apache.poi.hslf.b.OptionalBoolean a(TextProp prop) {
        return org.apache.poi.hslf.b.OptionalBoolean.of(prop == null ? null : prop._value);
    }

    /** An integer paragraph property as drawn; the bullet size (6) is 100 (percent) when none is stated. */
    public final int c(int id) {
        Object v = resolve(true, id);
        if (v instanceof Number) return ((Number) v).intValue();
        return id == 6 ? 100 : 0;
    }

    /** A paragraph property the run's paragraph states itself, or null. */
    public final TextProp b(int id) {
        TextProp p = _props._props[0].get(id);
        if (p == null && _props._props[2] != null) p = _props._props[2].get(id);
        return p;
    }

    /** A character property the run states itself, or null. */
    public final TextProp a(int id) {
        return _props._props[1].get(id);
    }

    /** The run's language tag, or null (the binary files keep none). */
    public final String g() {
        Object v = resolve(false, 26);
        return v instanceof String ? (String) v : null;
    }

    /** The text colour as drawn (black when nothing states one). */
    public final org.apache.poi.hslf.model.color.PPColor B() {
        Object v = resolve(false, 10);
        return v instanceof org.apache.poi.hslf.model.color.PPColor ? (org.apache.poi.hslf.model.color.PPColor) v
                : new org.apache.poi.hslf.model.color.PPTRGBColor(0xFF000000);
    }

    /** Whether the run states a font of its own. */
    public final boolean h() {
        return a(8) != null;
    }

    /** The font a property names: its name, or the name of the presentation's font at its index; null for none. */
    public static String a(Sheet sheet, TextProp prop, String lang) {
        if (prop == null || prop._value == null) return null;
        if (prop._value instanceof String) return (String) prop._value;
        return sheet == null ? null : sheet.a(prop._value, null);
    }

    /** The outline level (0..8). */
    public final int i() {
        return _level;
    }

    /** Whether the paragraph is numbered automatically (22) rather than bulleted with a character. */
    public final boolean j() {
        return e(22).a();
    }

    /** The bullet character, or 0xFFFF when none is stated. */
    public final char m() {
        Object v = resolve(true, 4);
        if (v instanceof Character) return (Character) v;
        if (v instanceof Number) return (char) ((Number) v).intValue();
        if (v instanceof String && !((String) v).isEmpty()) return ((String) v).charAt(0);
        return (char) 0xFFFF;
    }

    /** The numbering scheme (23) of an automatically numbered paragraph. */
    public final int k() {
        Object v = resolve(true, 23);
        return v instanceof Number ? ((Number) v).intValue() : 3;
    }

    /** The number the numbering starts at (24), or -1 when none is stated. */
    public final int l() {
        Object v = resolve(true, 24);
        return v instanceof Number ? ((Number) v).intValue() : -1;
    }

    private Object resolve(boolean paragraph, int id) {
        TextProp p = _props._props[paragraph ? 0 : 1].get(id);
        if (p == null && paragraph && _props._props[2] != null) p = _props._props[2].get(id);
        if (p != null) return p._value;
        for (TextRun run = _run; run != null; ) {
            TextProps level = (paragraph ? run._levelParaProps : run._levelCharProps)[_level];
            if (level != null && level.get(id) != null) return level.get(id)._value;
            TextShape shape = run._shape;
            Shape master = shape == null ? null : shape._masterShape;
            run = master instanceof TextShape && master != shape ? ((TextShape) master).getTextRun() : null;
        }
        TextShape shape = _run == null ? null : _run._shape;
        Sheet sheet = shape == null ? null : shape.getSheet();
        for (Sheet s = sheet; s != null; s = s._masterSheet == s ? null : s._masterSheet) {
            if (s instanceof SlideMaster) {
                TextProps style = ((SlideMaster) s).a(paragraph, _run == null ? 4 : _run._runType, _level);
                if (style != null && style.get(id) != null) return style.get(id)._value;
            }
        }
        SlideShow presentation = sheet == null ? null : sheet.g();
        if (presentation != null) {
            TextProps[] defaults = paragraph ? presentation.defaultParagraphStyles : presentation.defaultCharStyles;
            for (int l = _level; l >= 0; l--) {
                if (defaults[l] != null && defaults[l].get(id) != null) return defaults[l].get(id)._value;
            }
        }
        return null;
    }

    /** Sets the paragraph properties (null: none of its own). */
    public final void setTextProps(TextProps props) {
        _props._props[0] = props == null ? new TextProps() : props;
    }

    // --- the look as the shared clipboard reads and writes it

    private static final float EMU_PER_MASTER_UNIT = 914400f / 576f;

    /** Italic as drawn. */
    public final org.apache.poi.hslf.b.OptionalBoolean c() {
        return f(1);
    }

    /** Bold as drawn. */
    public final org.apache.poi.hslf.b.OptionalBoolean d() {
        return f(0);
    }

    /** Underline as drawn. */
    public final org.apache.poi.hslf.b.OptionalBoolean e() {
        return f(2);
    }

    /** Small capitals as drawn. */
    public final org.apache.poi.hslf.b.OptionalBoolean f() {
        return f(25);
    }

    public final void a(boolean italic) {
        b(1, italic);
    }

    public final void b(boolean bold) {
        b(0, bold);
    }

    public final void c(boolean underline) {
        b(2, underline);
    }

    public final void d(boolean smallCaps) {
        b(25, smallCaps);
    }

    public final void g(boolean subscript) {
        b(11, subscript ? -25 : 0);
    }

    public final void h(boolean superscript) {
        b(11, superscript ? 30 : 0);
    }

    /** Sets the size (points). */
    public final void g(int points) {
        b(9, points);
    }

    /** Sets the paragraph properties (with their level). */
    public final void a(TextProps paragraph) {
        _props._props[0] = paragraph;
        _level = Math.max(0, Math.min(8, paragraph._level));
    }

    /** Where the run ends in its text. */
    public final int a() {
        return _start + _length;
    }

    private float paragraphNumber(int id) {
        Object v = paragraphValue(id);
        return v instanceof Number ? ((Number) v).floatValue() : 0;
    }

    /** The left margin of the text (EMU). */
    public final int o() {
        return Math.round(paragraphNumber(12) * EMU_PER_MASTER_UNIT);
    }

    /** The first line's indent from the margin (EMU). */
    public final int n() {
        return Math.round(paragraphNumber(13) * EMU_PER_MASTER_UNIT);
    }

    /** A left indent besides the margin: the binary paragraphs have none. */
    public final int y() {
        return 0;
    }

    /** A right indent: the binary paragraphs have none. */
    public final int z() {
        return 0;
    }

    /** The line spacing in percent of the line. */
    public final int x() {
        float v = paragraphNumber(9);
        return v > 0 ? Math.round(v) : 100;
    }

    /** The bullet's size in points: a share of the text's size (percent), or points when negative. */
    public final int p() {
        float v = paragraphNumber(6);
        Object size = d(9);
        float text = size instanceof Number ? ((Number) size).floatValue() : 18f;
        return Math.round(v > 0 ? text * v / 100f : v < 0 ? -v : text);
    }

    /** Whether the paragraph states a bullet colour. */
    public final boolean q() {
        return paragraphValue(7) != null;
    }

    /** Whether the paragraph's bullet has a font of its own. */
    public final boolean r() {
        return s() != null;
    }

    /** The bullet's colour is its own (hard colour). */
    public final org.apache.poi.hslf.b.OptionalBoolean t() {
        return e(2);
    }

    /** The bullet's size is its own (hard size). */
    public final org.apache.poi.hslf.b.OptionalBoolean u() {
        return e(3);
    }

    /** The bullet's font is its own (hard font). */
    public final org.apache.poi.hslf.b.OptionalBoolean v() {
        return e(1);
    }

    /** The bullet's colour, ARGB. */
    public final int w() {
        Object v = paragraphValue(7);
        if (!(v instanceof org.apache.poi.hslf.model.color.PPColor)) return 0xFF000000;
        TextShape shape = _run == null ? null : _run._shape;
        return ((org.apache.poi.hslf.model.color.PPColor) v).a(shape == null ? null : shape.getSheet())._argb;
    }
}

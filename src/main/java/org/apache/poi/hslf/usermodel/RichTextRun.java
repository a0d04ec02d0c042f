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

    public final String f() {
        int end = Math.min(_run._textBuilder.length(), _start + _length);
        return _run._textBuilder.substring(Math.min(_start, end), end);
    }

    /** The name of the run's font, or null. */
    public final String C() {
        return fontName(d(8));
    }

    /** The name of the run's East Asian font, or null. */
    public final String s() {
        return fontName(d(12));
    }

    private String fontName(Object value) {
        TextShape shape = _run._shape;
        Sheet sheet = shape == null ? null : shape.N();
        return sheet == null ? (value instanceof String ? (String) value : null) : sheet.a(value, null);
    }

    /** A character property as drawn, or null. */
    public final Object d(int id) {
        return resolve(false, id);
    }

    /** A paragraph property as drawn, or null. */
    public final Object e(int id) {
        return resolve(true, id);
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
        TextShape shape = _run._shape;
        Sheet sheet = shape == null ? null : shape.N();
        for (Sheet s = sheet; s != null; s = s._masterSheet == s ? null : s._masterSheet) {
            if (s instanceof SlideMaster) {
                TextProps style = ((SlideMaster) s).a(paragraph, _run._runType, _level);
                if (style != null && style.get(id) != null) return style.get(id)._value;
            }
        }
        h presentation = sheet == null ? null : sheet.g();
        if (presentation != null) {
            TextProps[] defaults = paragraph ? presentation.D : presentation.C;
            for (int l = _level; l >= 0; l--) {
                if (defaults[l] != null && defaults[l].get(id) != null) return defaults[l].get(id)._value;
            }
        }
        return null;
    }
}

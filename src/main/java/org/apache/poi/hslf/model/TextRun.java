package org.apache.poi.hslf.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * The text of a shape: one string, paragraphs separated by '\r', cut into runs of one look. The
 * run type is the master text type it follows (0 title, 1 body, 2 notes, 4 other...); styles by
 * indent level may be set on the text itself (as DrawingML list styles do).
 */
public class TextRun {
    public TextShape _shape;
    public int _runType = 4;
    public StringBuilder _textBuilder = new StringBuilder();
    public List<RichTextRun> _rtRuns = new ArrayList<RichTextRun>();
    public Hyperlink[] _hyperlinks = new Hyperlink[0];
    public List<MetaChar> _metaChars = new ArrayList<MetaChar>();
    public int _outlineTextRefIndex = -1;
    public TextProps[] _levelCharProps = new TextProps[9];
    public TextProps[] _levelParaProps = new TextProps[9];

    public TextRun(TextShape shape) {
        _shape = shape;
    }

    /** A copy of the text and its runs, for another shape. */
    public TextRun(TextRun other) {
        _shape = other._shape;
        a(other);
        _textBuilder.setLength(0);
        _textBuilder.append(other._textBuilder);
        _rtRuns.clear();
        for (RichTextRun r : other._rtRuns) {
            _rtRuns.add(new RichTextRun(this, r));
        }
        _hyperlinks = other._hyperlinks.clone();
        _metaChars.addAll(other._metaChars);
        _outlineTextRefIndex = other._outlineTextRefIndex;
    }

    /** Takes the run type and the level styles of another text. */
    public final void a(TextRun other) {
        _runType = other._runType;
        for (int i = 0; i < 9; i++) {
            _levelCharProps[i] = other._levelCharProps[i] == null ? null : new TextProps(other._levelCharProps[i]);
            _levelParaProps[i] = other._levelParaProps[i] == null ? null : new TextProps(other._levelParaProps[i]);
        }
    }

    public final String f() {
        return _textBuilder.toString();
    }

    /** Appends text in the look of the given run, which starts where the text ends. */
    public final void a(String text, RichTextRun run) {
        run._start = _textBuilder.length();
        run._length = text.length();
        run._run = this;
        _textBuilder.append(text);
        _rtRuns.add(run);
    }

    /** Appends text as a paragraph of the given DrawingML style (an empty paragraph's mark). */
    public final void a(String text, com.dalnevia.office.OOXML.PowerPointDrawML.handlers.text.TextLevelStyle style) {
        RichTextRun r = new RichTextRun(this, 0, 0);
        r._props.a().putAll(TextPropsConverter.a(style));
        r.i(style.level);
        a(text, r);
    }

    /** Ends the paragraph: a '\r' in the look of the last run. */
    public final void d() {
        RichTextRun last = _rtRuns.isEmpty() ? null : _rtRuns.get(_rtRuns.size() - 1);
        RichTextRun r = last == null ? new RichTextRun(this, 0, 0) : new RichTextRun(this, last);
        a("\r", r);
    }

    /** Replaces the text by plain text in the look of the first run. */
    public final void d(String text) {
        RichTextRun first = _rtRuns.isEmpty() ? new RichTextRun(this, 0, 0) : _rtRuns.get(0);
        _textBuilder.setLength(0);
        _rtRuns.clear();
        String[] paragraphs = text.replace("\r\n", "\r").replace('\n', '\r').split("\r", -1);
        for (int i = 0; i < paragraphs.length; i++) {
            String p = i < paragraphs.length - 1 ? paragraphs[i] + "\r" : paragraphs[i];
            if (p.isEmpty() && i > 0) break;
            a(p, new RichTextRun(this, first));
        }
    }

    public final void a(MetaChar field) {
        _metaChars.add(field);
    }

    /** Sets the character style of an indent level. */
    public final void b(int level, TextProps props) {
        if (level >= 0 && level < 9) _levelCharProps[level] = props;
    }

    /** Sets the paragraph style of an indent level. */
    public final void a(int level, TextProps props) {
        if (level >= 0 && level < 9) _levelParaProps[level] = props;
    }

    private TextProps level(int level) {
        if (_levelParaProps[level] == null) _levelParaProps[level] = new TextProps();
        return _levelParaProps[level];
    }

    /** Sets the left margin of an indent level (master units). */
    public final void d(int level, int margin) {
        level(level).a(new TextProp(12, margin));
    }

    /** Sets the first-line indent of an indent level relative to its margin (master units). */
    public final void e(int level, int indent) {
        level(level).a(new TextProp(13, indent));
    }

    /** The paragraphs: for each, the runs that make it. */
    public final List<List<RichTextRun>> g() {
        List<List<RichTextRun>> paragraphs = new ArrayList<List<RichTextRun>>();
        List<RichTextRun> current = new ArrayList<RichTextRun>();
        for (RichTextRun r : _rtRuns) {
            current.add(r);
            if (r.getText().endsWith("\r")) {
                paragraphs.add(current);
                current = new ArrayList<RichTextRun>();
            }
        }
        if (!current.isEmpty() || paragraphs.isEmpty()) paragraphs.add(current);
        return paragraphs;
    }

    /** A text (pasted into a shape) as edited text in the shape. */
    public static android.text.Spannable a(TextRun text, TextShape shape, boolean rtl, int slideIndex,
            com.dalnevia.office.powerpoint.DocumentSource source) {
        return com.dalnevia.office.powerpoint.TextRunFactory.create(text, shape);
    }
}

package org.apache.poi.hslf.model;

import android.graphics.RectF;

import com.fenlerel.awt.Graphics;

/**
 * A shape that holds text: a text box, an auto shape, a placeholder or a table cell. Its text
 * properties are its TextRun's; margins (129..132, EMU), wrap (133), anchor (135) and direction
 * (136) are drawing properties.
 */
public abstract class TextShape extends SimpleShape {
    public byte _placeholderSize;
    /** The shape's text may be edited. */
    public boolean _editable = true;
    /** The text selected in the editor. */
    public int selectedFrom;
    public int selectedTo;
    /** Bounds the text is laid out in instead of the anchor (points), or null. */
    public RectF n;
    protected TextRun _textRun;

    protected TextShape(int shapeType, ShapeGroup parent) {
        super(shapeType, parent);
    }

    protected TextShape(TextShape other) {
        super(other);
        _placeholderType = other._placeholderType;
        _placementId = other._placementId;
        _placeholderSize = other._placeholderSize;
        n = other.n == null ? null : new RectF(other.n);
        if (other._textRun != null) {
            _textRun = new TextRun(other._textRun);
            _textRun._shape = this;
        }
    }

    /** The text of the shape, made empty on first use. */
    /** The shape's text (the editor's name for getTextRun). */
    public final TextRun aq() {
        return getTextRun();
    }

    public final TextRun getTextRun() {
        if (_textRun == null) {
            _textRun = new TextRun(this);
        }
        return _textRun;
    }

    public final void a(TextRun run) {
        _textRun = run;
        if (run != null) run._shape = this;
    }

    /** The text, paragraphs separated by '\r'. */
    public final String f() {
        return _textRun == null ? "" : _textRun.f();
    }

    /** Replaces the text, keeping the look of its first run. */
    public final void a(String text) {
        getTextRun().d(text);
    }

    /** Whether the shape is a placeholder of its master. */
    @Override
    public boolean Y() {
        return _placeholderType != -1;
    }

    public final boolean av() {
        return n != null;
    }

    /** Vertical anchor of the text: 0 top, 1 middle, 2 bottom (3..9 their centred forms). */
    public final int ak() {
        return ((Number) b((short) 135, Integer.valueOf(0))).intValue();
    }

    public final void n(int anchor) {
        a((short) 135, Integer.valueOf(anchor));
    }

    /** Wrap: 0 square (wrapped), 2 none. */
    public final int wrap() {
        return ((Number) b((short) 133, Integer.valueOf(0))).intValue();
    }

    public final void l(int wrap) {
        a((short) 133, Integer.valueOf(wrap));
    }

    public final void m(int direction) {
        a((short) 136, Integer.valueOf(direction));
    }

    public final void e(int textFlags) {
        a((short) 191, Integer.valueOf(textFlags));
    }

    /** A margin in points: 0 left, 1 top, 2 right, 3 bottom. */
    public final float p(int side) {
        int def = side % 2 == 0 ? 91440 : 45720;
        return ((Number) b((short) (129 + side), Integer.valueOf(def))).intValue() / 12700f;
    }

    @Override
    public void a(Graphics graphics, boolean fast) {
        ShapePainter.a(this, graphics);
        TextPainter.a(this, graphics);
    }

    /** Selects [from, to) of the text (-1: nothing); notify tells the presentation's listener. */
    public final void a(int from, int to, boolean notify) {
        selectedFrom = from;
        selectedTo = to;
        c(notify);
    }

    /** The outline of the shape's geometry at its bounds. */
    public final com.dalnevia.office.OOXML.drawing.PathGeometry aw() {
        RectF bounds = getAnchor();
        android.graphics.Path outline = new android.graphics.Path();
        for (org.apache.poi.hslf.model.ecma376.PresetGeometry.GeometryPath p : ShapePainter.geometry(this, bounds)) outline.addPath(p.path);
        return com.dalnevia.office.OOXML.drawing.PathGeometry.fromPath(outline, bounds);
    }
}

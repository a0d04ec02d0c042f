package org.apache.poi.hslf.model;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.awt.Graphics;
import com.dalnevia.office.powerpoint.DocumentSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTRGBColor;

/**
 * A shape of a sheet. Its anchor is kept in master units (576 to the inch) and drawn in points;
 * its look is a map of drawing properties by their binary id (rotation 4, adjust values 327..,
 * fill 384.., line 448.., flips 3007/3008), which falls back to the master shape it follows.
 */
public abstract class Shape implements Cloneable {
    /** Master units per point. */
    public static final float UNITS_PER_POINT = 8f;

    public ShapeGroup _parent;
    /** Placeholder type of the binary format (13 title, 14 body, 7 date...), or -1 (text shapes are the placeholders). */
    public int _placeholderType = -1;
    /** The placeholder's index on its sheet (DrawingML's idx), or -1. */
    public int _placementId = -1;
    public Shape _masterShape;
    public Hyperlink _hyperlink;
    public boolean _visible = true;
    /** How the slide show's animations show the shape now, or null (as it is). */
    public com.dalnevia.office.powerpoint.TextStyleUtil.ShapeState _animationState;
    public int _originalShapeID;
    protected Sheet _sheet;
    protected int _shapeType;
    protected RectF _anchor = new RectF();
    protected Map<Short, Object> _props = new HashMap<Short, Object>();
    protected Fill _fill;
    /** The line colour used when neither the shape nor its master names one. */
    protected PPColor _defaultLineColor;

    protected Shape(int shapeType, ShapeGroup parent) {
        _shapeType = shapeType;
        _parent = parent;
    }

    protected Shape(Shape other) {
        _parent = other._parent;
        _placeholderType = other._placeholderType;
        _placementId = other._placementId;
        _masterShape = other._masterShape;
        _hyperlink = other._hyperlink;
        _visible = other._visible;
        _originalShapeID = other._originalShapeID;
        _sheet = other._sheet;
        _shapeType = other._shapeType;
        _anchor = new RectF(other._anchor);
        _defaultLineColor = other._defaultLineColor;
        for (Map.Entry<Short, Object> e : other._props.entrySet()) {
            Object v = e.getValue();
            if (v instanceof PPColor) v = ((PPColor) v).clone();
            else if (v instanceof List) v = new ArrayList<Object>((List<?>) v);
            _props.put(e.getKey(), v);
        }
        if (other._fill != null) _fill = new Fill(this, other._fill);
    }

    /** A copy of the shape (its text, cells or children copied too). */
    public abstract Shape l();

    /** The shape type: 1 rectangle, 3 ellipse, 202 text box, 75 picture, 0 freeform... */
    public final int getShapeType() {
        return _shapeType;
    }

    public final void setShapeType(int shapeType) {
        _shapeType = shapeType;
    }

    public final Sheet getSheet() {
        return _sheet;
    }

    public void b(Sheet sheet) {
        _sheet = sheet;
    }

    /** The anchor in master units (a copy). */
    public final RectF getAnchorInMasterUnits() {
        return new RectF(_anchor);
    }

    /** The anchor in points (a copy). */
    public final RectF getAnchor() {
        RectF r = new RectF(_anchor);
        r.left /= UNITS_PER_POINT;
        r.top /= UNITS_PER_POINT;
        r.right /= UNITS_PER_POINT;
        r.bottom /= UNITS_PER_POINT;
        return r;
    }

    /** The bounds in points of the shape as drawn, rotation included. */
    public final RectF h() {
        RectF r = getAnchor();
        float angle = rotationDegrees();
        if (angle % 360 != 0) {
            Matrix m = new Matrix();
            m.setRotate(angle, r.centerX(), r.centerY());
            m.mapRect(r);
        }
        return r;
    }

    /** Sets the anchor in master units (property 3002 marks the anchor as the shape's own). */
    public void e(RectF anchor) {
        _anchor = new RectF(anchor);
        _props.put((short) 3002, Boolean.TRUE);
    }

    /** Sets the anchor in master units without laying out what depends on it. */
    public void d(RectF anchor) {
        _anchor = new RectF(anchor);
        _props.put((short) 3002, Boolean.TRUE);
    }

    /** Resizes the shape to a new anchor in master units, as the editor does. */
    public void a(RectF anchor, DocumentSource source) {
        e(anchor);
    }

    /**
     * A binary anchor of a shape turned by 45..135 or 225..315 degrees is stored turned by 90
     * degrees: this turns it back, in place, about its centre.
     */
    public static void a(Shape shape, RectF anchor, boolean fromFile) {
        int angle = g(shape.L());
        if ((angle >= 45 && angle < 135) || (angle >= 225 && angle < 315)) {
            Matrix m = new Matrix();
            m.setRotate(fromFile ? -90 : 90, anchor.centerX(), anchor.centerY());
            m.mapRect(anchor);
        }
    }

    /** A copy of the shape a shape follows, for a copied sheet; null when it follows none. */
    public static Shape b(Shape shape) {
        return shape._masterShape == null ? null : shape._masterShape.l();
    }

    /** An angle in degrees brought into 0..359. */
    public static int g(int degrees) {
        int a = degrees % 360;
        return a < 0 ? a + 360 : a;
    }

    // --- drawing properties

    /** A property of this shape or, when it has none, of the master shape it follows. */
    public final Object a(short id) {
        Object v = _props.get(id);
        if (v == null && _masterShape != null && _masterShape != this) {
            v = _masterShape.a(id);
        }
        return v;
    }

    public final Object b(short id, Object def) {
        Object v = a(id);
        return v == null ? def : v;
    }

    /** A property of this shape alone. */
    public final Object c(short id) {
        return _props.get(id);
    }

    /** Sets a property; null removes it. */
    public final void a(short id, Object value) {
        if (value == null) _props.remove(id);
        else _props.put(id, value);
    }

    /** Rotation in whole degrees, as the editor turns shapes. */
    public final int L() {
        return rotationFixed() >> 16;
    }

    /** Rotation in 1/65536 degrees, as the files store it. */
    public final int rotationFixed() {
        return ((Number) b((short) 4, Integer.valueOf(0))).intValue();
    }

    /** Rotation in degrees with its fraction, for drawing. */
    public final float rotationDegrees() {
        return rotationFixed() / 65536f;
    }

    /** Sets the rotation in 1/65536 degrees. */
    public final void f(int rotation) {
        a((short) 4, Integer.valueOf(rotation));
    }

    public final boolean getFlipHorizontal() {
        return Boolean.TRUE.equals(a((short) 3007));
    }

    public final void setFlipHorizontal(boolean flipHorizontal) {
        a((short) 3007, Boolean.valueOf(flipHorizontal));
    }

    public final boolean getFlipVertical() {
        return Boolean.TRUE.equals(a((short) 3008));
    }

    public final void setFlipVertical(boolean flipVertical) {
        a((short) 3008, Boolean.valueOf(flipVertical));
    }

    // --- fill

    /** The fill of the shape, made on first use. */
    public final Fill getFill() {
        if (_fill == null) _fill = new Fill(this);
        return _fill;
    }

    public final Fill P() {
        return getFill();
    }

    /** Whether the shape is filled: its own setting, its master's, or null when none says. */
    public Boolean E() {
        Object v = a((short) 443);
        return v instanceof Boolean ? (Boolean) v : null;
    }

    public final void d(Boolean filled) {
        a((short) 443, filled);
    }

    /** The fill colour. */
    public final PPColor ag() {
        return getFill().g();
    }

    public final void b(PPColor color) {
        getFill().a(color);
    }

    // --- line

    /** Whether the outline is drawn. */
    public boolean aa() {
        Object v = a((short) 508);
        return v instanceof Boolean ? (Boolean) v : false;
    }

    public final void g(boolean hasLine) {
        a((short) 508, Boolean.valueOf(hasLine));
    }

    /** The line colour. */
    public final PPColor ab() {
        Object v = a((short) 448);
        if (v instanceof PPColor) return (PPColor) v;
        return _defaultLineColor != null ? _defaultLineColor : new PPTRGBColor(com.fenlerel.awt.Color.DEFAULT);
    }

    /** The line width in EMU (12700 to the point); 9525 when not set. */
    public final int af() {
        return ((Number) b((short) 459, Integer.valueOf(9525))).intValue();
    }

    /** The line width in points. */
    public final float ae() {
        return af() / 12700f;
    }

    public final void h(int widthEmu) {
        a((short) 459, Integer.valueOf(widthEmu));
    }

    /** The dash style: 0 solid, 1 dash, 2 dot, 3 dash-dot, 4 dash-dot-dot, 5 dot (system), ... */
    public final int ad() {
        return ((Number) b((short) 462, Integer.valueOf(0))).intValue();
    }

    public final void i(int dashStyle) {
        a((short) 462, Integer.valueOf(dashStyle));
    }

    /** Whether the shape is a placeholder of its master (only text shapes are). */
    public boolean Y() {
        return false;
    }

    public final boolean I() {
        return _visible;
    }

    // --- drawing

    /** Draws the shape in points on the graphics. */
    public void a(Graphics graphics, boolean fast) {
        ShapePainter.a(this, graphics);
    }

    /** The clip for drawing the shape at the given bounds, or null for none. */
    public RectF a(RectF bounds, Graphics graphics) {
        return null;
    }

    @Override
    public Object clone() {
        return l();
    }

    // --- the editor's changes

    /** The shape changed: when told, its presentation's listener hears of it. */
    public final void c(boolean notify) {
        Sheet sheet = getSheet();
        org.apache.poi.hslf.usermodel.SlideShow presentation = sheet == null ? null : sheet.g();
        if (notify && presentation != null) presentation.a(this);
    }

    /** Sets the line width in points. */
    public final void a(double points) {
        h((int) Math.round(points * 12700));
    }

    /** Sets the line colour. */
    public void c(PPColor color) {
        a((short) 448, color);
    }

    /**
     * The shape stops following its master shape: what it took from it becomes its own, and it is
     * no placeholder any more.
     */
    public static void c(Shape shape) {
        Shape master = shape._masterShape;
        if (master != null && master != shape) {
            for (Map.Entry<Short, Object> e : master._props.entrySet()) {
                if (!shape._props.containsKey(e.getKey())) shape._props.put(e.getKey(), e.getValue());
            }
        }
        shape._masterShape = null;
        shape._placeholderType = -1;
        shape._placementId = -1;
    }

    /** The shape joins a presentation (a copy pasted or read back): its bounds scaled by sx and sy. */
    public void a(org.apache.poi.hslf.usermodel.SlideShow presentation, float sx, float sy) {
        if (sx != 1f || sy != 1f) {
            RectF r = getAnchorInMasterUnits();
            e(new RectF(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy));
        }
    }

    /** Whether the shape stands in the place of another: both placeholders of one type. */
    public final boolean a(Shape other) {
        return _placeholderType != -1 && other != null && other._placeholderType == _placeholderType;
    }

    // --- colours as the shared clipboard reads them

    /** The fill colour, ARGB. */
    public int ah() {
        PPColor color = ag();
        return color == null ? 0xFFFFFFFF : color.a(getSheet())._argb;
    }

    /** The fill's opacity, 0..255. */
    public final int aj() {
        return ah() >>> 24;
    }

    /** The line colour, ARGB. */
    public final int ac() {
        PPColor color = ab();
        return color == null ? 0xFF000000 : color.a(getSheet())._argb;
    }

    /** The line's opacity, 0..255. */
    public final int ai() {
        return ac() >>> 24;
    }

    /** The MIME type of a picture type (2 EMF, 3 WMF, 4 PICT, 5 JPEG, 6 PNG, 7 DIB, 17 TIFF). */
    public static String j(int pictureType) {
        switch (pictureType) {
            case 2: return "image/x-emf";
            case 3: return "image/x-wmf";
            case 4: return "image/x-pict";
            case 5: return "image/jpeg";
            case 7: return "image/bmp";
            case 17: return "image/tiff";
            default: return "image/png";
        }
    }
}

package org.apache.poi.hslf.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.bitmap.BitmapEffect;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.color.PPTRGBColor;

/**
 * The fill of a shape: its type (0 solid, 1 pattern, 2 texture, 3 picture, 4..8 gradients, 7 a
 * linear gradient at property 395's angle, 9 background, 10 circular), colours and gradient stops.
 * Type, colours, picture and tiling live in the shape's properties (384 type, 385 fore, 387 back,
 * 390 picture, 3026..3031 tiling, 3032 pattern, 3033 picture effects), so a master shape's fill is
 * followed.
 */
public final class Fill {
    /** A gradient stop while stops are sorted: colour and position. */
    public static final class GradientStop {
        public PPColor a;
        public float b;
    }

    private final Shape shape;
    private PPColor defaultColor;
    /** The stops of a gradient as the binary format's colour and position arrays. */
    public static final class FillArraysProperty {
        public final List<PPColor> _colors;
        public final List<Float> _percents;

        public FillArraysProperty(List<PPColor> colors, List<Float> percents) {
            _colors = colors;
            _percents = percents;
        }
    }

    /** The number of stored gradient stops (0 when the gradient runs between the two fill colours). */
    public int l() {
        return _gradientColors == null ? 0 : _gradientColors.size();
    }

    /** The stored gradient stops. */
    public Object b() {
        return new FillArraysProperty(_gradientColors == null ? new ArrayList<PPColor>() : _gradientColors,
                _gradientPositions == null ? new ArrayList<Float>() : _gradientPositions);
    }

    public List<PPColor> _gradientColors;
    public List<Float> _gradientPositions;

    Fill(Shape shape) {
        this.shape = shape;
    }

    Fill(Shape shape, Fill other) {
        this.shape = shape;
        defaultColor = other.defaultColor;
        if (other._gradientColors != null) {
            _gradientColors = new ArrayList<PPColor>(other._gradientColors);
            _gradientPositions = new ArrayList<Float>(other._gradientPositions);
        }
    }

    /** The shape the fill belongs to. */
    public Shape a() {
        return shape;
    }

    public Object a(short id) {
        return shape.a(id);
    }

    public Object a(short id, Object def) {
        return shape.b(id, def);
    }

    /** The fill type. */
    public int e() {
        return ((Number) shape.b((short) 384, Integer.valueOf(0))).intValue();
    }

    public void a(int fillType) {
        shape.a((short) 384, Integer.valueOf(fillType));
    }

    /** The fore colour: the shape's own, its master's, or the default one. */
    public PPColor g() {
        Object v = shape.a((short) 385);
        if (v instanceof PPColor) return (PPColor) v;
        return defaultColor != null ? defaultColor : new PPTRGBColor(0xFFFFFFFF);
    }

    public void a(PPColor color) {
        shape.a((short) 385, color);
    }

    /** The colour used when neither the shape nor its master names one. */
    public void c(PPColor color) {
        defaultColor = color;
    }

    /** The back colour (patterns, two-colour gradients). */
    public PPColor i() {
        Object v = shape.a((short) 387);
        return v instanceof PPColor ? (PPColor) v : new PPTRGBColor(0xFFFFFFFF);
    }

    public void b(PPColor color) {
        shape.a((short) 387, color);
    }

    /** The picture of a picture or texture fill (1-based), or 0. */
    public int j() {
        return ((Number) shape.b((short) 390, Integer.valueOf(0))).intValue();
    }

    public void b(int pictureIndex) {
        shape.a((short) 390, Integer.valueOf(pictureIndex));
    }

    /** Gradient stops: colours and their positions 0..1, in order. */
    public void a(List<PPColor> colors, List<Float> positions) {
        _gradientColors = new ArrayList<PPColor>(colors);
        _gradientPositions = new ArrayList<Float>(positions);
    }

    /** The angle of a linear gradient in degrees. */
    public int k() {
        return ((Number) shape.b((short) 395, Integer.valueOf(90))).intValue();
    }

    /** The effects on the fill's picture, or null. */
    public BitmapEffect[] t() {
        return (BitmapEffect[]) shape.a((short) 3033);
    }

    /** Tile scale, x and y, in thousandths of a percent. */
    public int u() {
        return ((Number) shape.b((short) 3029, Integer.valueOf(100000))).intValue();
    }

    public int v() {
        return ((Number) shape.b((short) 3030, Integer.valueOf(100000))).intValue();
    }

    /** Tile flip: none, x, y or xy. */
    public String w() {
        return (String) shape.a((short) 3031);
    }

    /** The preset of a pattern fill. */
    public String x() {
        return (String) shape.a((short) 3032);
    }
}

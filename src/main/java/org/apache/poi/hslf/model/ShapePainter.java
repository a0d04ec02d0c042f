/*
 * Turns shapes into drawing on the Android canvas behind a Graphics, with coordinates in points.
 * Each public entry point saves the canvas, applies the shape's rotation and flips, and restores
 * the canvas in a finally block, so transforms and clips never carry over to the next shape.
 * Geometry comes first: geometry() yields one or more paths, which fill() paints and linePaint()
 * strokes. PPColor values are resolved against the shape's sheet by color(), which also applies
 * the caller's alpha. Pictures are decoded from the presentation's picture data on every call,
 * with no cache.
 */
package org.apache.poi.hslf.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.fenlerel.awt.Color;
import com.fenlerel.awt.Graphics;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;

import java.util.List;

import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.model.ecma376.PresetGeometry;
import org.apache.poi.hslf.model.ecma376.ShapeTypes;
import org.apache.poi.hslf.usermodel.PictureData;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * Draws shapes on a Graphics in points: geometry (preset geometries by shape type, freeform
 * paths), fill (solid, gradient, picture), outline (colour, width, dashes), rotation and flips,
 * group coordinate spaces, backgrounds and table cell borders.
 */
public final class ShapePainter {
    /**
     * Only static methods are shown, so nothing creates an instance.
     */
    private ShapePainter() {
    }

    /** Draws a shape's geometry with its fill and outline (and a picture's image). */
    public static void a(Shape shape, Graphics graphics) {
        // A Graphics with no canvas draws nothing.
        Canvas canvas = graphics.getCanvas();
        if (canvas == null) return;
        RectF bounds = shape.getAnchor();
        // Rotation and flips are undone by restoreToCount in the finally block, even if drawing
        // throws.
        int save = canvas.save();
        try {
            b(shape, canvas, bounds);
            if (shape instanceof Picture) {
                a((Picture) shape, canvas, bounds);
            }
            a(shape, graphics, bounds, null, 1f);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /** Turns and flips the canvas as the shape is turned and flipped about its centre. */
    static void b(Shape shape, Canvas canvas, RectF bounds) {
        // Rotation is applied before the flip, both about the bounds' centre; scaling by -1 on an
        // axis mirrors the canvas across that centre line.
        float angle = shape.rotationDegrees();
        if (angle != 0) canvas.rotate(angle, bounds.centerX(), bounds.centerY());
        if (shape.getFlipHorizontal() || shape.getFlipVertical()) {
            canvas.scale(shape.getFlipHorizontal() ? -1 : 1, shape.getFlipVertical() ? -1 : 1, bounds.centerX(), bounds.centerY());
        }
    }

    /** Draws the fill and outline of a shape's geometry at the given bounds (points). */
    public static void a(Shape shape, Graphics graphics, RectF bounds, RectF clip, float alpha) {
        Canvas canvas = graphics.getCanvas();
        // The early return needs both a zero width and a zero height: bounds 0 wide and 50 high
        // still draw, so a flat shape can show its stroke. Type 20 and freeforms skip the test.
        if (canvas == null || bounds.isEmpty() && shape.getShapeType() != 20 && !(shape instanceof Freeform)) {
            if (canvas == null || bounds.width() == 0 && bounds.height() == 0) return;
        }
        int save = canvas.save();
        try {
            if (clip != null) canvas.clipRect(clip);
            List<PresetGeometry.GeometryPath> paths = geometry(shape, bounds);
            // Only an explicit Boolean.FALSE turns filling off; a null value counts as filled.
            boolean filled = !Boolean.FALSE.equals(shape.E()) && !(shape instanceof Picture);
            for (PresetGeometry.GeometryPath p : paths) {
                // Every path's fill is drawn before any outline, so outlines always sit on top of
                // fills.
                if (filled && p.filled) fill(shape, graphics, p.path, bounds, alpha, p.fillMode);
            }
            if (shape.aa()) {
                // linePaint returns null for a fully transparent line colour, so no stroke is
                // drawn.
                Paint line = linePaint(shape, alpha);
                for (PresetGeometry.GeometryPath p : paths) {
                    if (p.stroked && line != null) canvas.drawPath(p.path, line);
                }
            }
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /** Draws the fill of a shape over the given bounds (a table's background). */
    public static void a(Shape shape, Graphics graphics, RectF bounds, float alpha) {
        Canvas canvas = graphics.getCanvas();
        if (canvas == null) return;
        Path path = new Path();
        path.addRect(bounds, Path.Direction.CW);
        fill(shape, graphics, path, bounds, alpha, 1);
    }

    /** Draws a sheet's background over the whole slide. */
    static void a(Sheet sheet, Background background, Graphics graphics) {
        Canvas canvas = graphics.getCanvas();
        SlideShow p = sheet.g();
        if (canvas == null || Boolean.FALSE.equals(background.E())) return;
        // Notes and notes masters use the notes size and other sheets the page size; with no
        // presentation, a fixed 720 by 540 is used.
        android.graphics.Point size = p == null ? new android.graphics.Point(720, 540) : SlideShow.a(sheet instanceof Notes
                || sheet instanceof NotesMaster ? p.notesSize : p.pageSize);
        Sheet own = background.getSheet();
        // The background is bound to the sheet being drawn so its colours resolve there, then
        // bound back to its own sheet in the finally block.
        background.b(sheet);
        try {
            a(background, graphics, new RectF(0, 0, size.x, size.y), 1f);
        } finally {
            background.b(own);
        }
    }

    /** Draws the children of a group in the group's coordinate space. */
    static void a(ShapeGroup group, Graphics graphics, boolean fast) {
        Canvas canvas = graphics.getCanvas();
        if (canvas == null) return;
        RectF bounds = group.getAnchor();
        int save = canvas.save();
        try {
            b(group, canvas, bounds);
            // Children are mapped from the child anchor only when it has a positive width and
            // height; otherwise they draw in the group's own space.
            if (group._childAnchor != null && group._childAnchor.width() > 0 && group._childAnchor.height() > 0) {
                RectF child = new RectF(group._childAnchor.left / Shape.UNITS_PER_POINT,
                        group._childAnchor.top / Shape.UNITS_PER_POINT, group._childAnchor.right / Shape.UNITS_PER_POINT,
                        group._childAnchor.bottom / Shape.UNITS_PER_POINT);
                Matrix m = new Matrix();
                // FILL scales each axis on its own: a child space of 0,0,200,100 points onto
                // bounds 10,10,110,60 scales both axes by 0.5 and moves the result by 10,10.
                m.setRectToRect(child, bounds, Matrix.ScaleToFit.FILL);
                canvas.concat(m);
            }
            for (Shape s : group._shapes) {
                // Each visible child draws itself, so nested groups stack their transforms.
                if (s._visible) s.a(graphics, fast);
            }
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /** Draws the borders of a table cell. */
    static void b(TableCell cell, Graphics graphics) {
        Canvas canvas = graphics.getCanvas();
        if (canvas == null) return;
        RectF r = cell.getAnchor();
        // The rows follow the border indexes: top, right, bottom, left, then the two diagonals.
        float[][] lines = {{r.left, r.top, r.right, r.top}, {r.right, r.top, r.right, r.bottom},
                {r.left, r.bottom, r.right, r.bottom}, {r.left, r.top, r.left, r.bottom},
                {r.left, r.top, r.right, r.bottom}, {r.left, r.bottom, r.right, r.top}};
        for (int i = 0; i < cell._borders.length; i++) {
            LineProperties lp = cell._borders[i];
            // A border is drawn only with hasLine equal to 1 and a colour set.
            if (lp == null || lp.hasLine != 1 || lp.color == null) continue;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(lp.color.a(cell.getSheet())._argb);
            // The width is turned from EMUs to points at 12700 per point, with a floor of 0.5:
            // 19050 EMU gives 1.5.
            paint.setStrokeWidth(Math.max(0.5f, lp.lineWidthEmu / 12700f));
            canvas.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3], paint);
        }
    }

    /** The paths of the shape's geometry at the bounds: its preset's, its own, or a rectangle. */
    static List<PresetGeometry.GeometryPath> geometry(Shape shape, RectF bounds) {
        if (shape instanceof Freeform) {
            PresetGeometry.GeometryPath p = new PresetGeometry.GeometryPath();
            Freeform ff = (Freeform) shape;
            RectF anchor = shape.getAnchorInMasterUnits();
            RectF pathBounds = new RectF();
            ff._path.computeBounds(pathBounds, true);
            Matrix m = new Matrix();
            if (anchor.width() > 0 && anchor.height() > 0) {
                // The anchor widths cancel, so the path's extent from the origin to its right and
                // bottom edges is stretched onto the bounds: a path 1000 wide in 200 points of
                // bounds scales by 0.2. Math.max guards against dividing by zero.
                m.setScale(bounds.width() / anchor.width() * (anchor.width() / Math.max(1, pathBounds.right)),
                        bounds.height() / anchor.height() * (anchor.height() / Math.max(1, pathBounds.bottom)));
            }
            m.postTranslate(bounds.left, bounds.top);
            ff._path.transform(m, p.path);
            return java.util.Collections.singletonList(p);
        }
        PresetGeometry preset = PresetGeometry.get(ShapeTypes.getPresetName(shape.getShapeType()));
        if (preset != null) {
            Integer[] adjust = new Integer[8];
            // Reads eight adjust values from properties 327 to 334; any slot that is not a Number
            // stays null.
            for (int i = 0; i < 8; i++) {
                Object v = shape.a((short) (327 + i));
                if (v instanceof Number) adjust[i] = ((Number) v).intValue();
            }
            return preset.build(bounds, adjust);
        }
        // A rectangle over the bounds is used when the shape type has no preset.
        PresetGeometry.GeometryPath p = new PresetGeometry.GeometryPath();
        p.path.addRect(bounds, Path.Direction.CW);
        return java.util.Collections.singletonList(p);
    }

    private static void fill(Shape shape, Graphics graphics, Path path, RectF bounds, float alpha, int mode) {
        Canvas canvas = graphics.getCanvas();
        Fill fill = shape.getFill();
        Sheet sheet = shape.getSheet();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        int type = fill.e();
        if ((type == 2 || type == 3) && fill.j() > 0) {
            // If the bitmap cannot be had, drawing falls through to the colour or gradient fill.
            Bitmap bitmap = bitmap(sheet, fill.j());
            if (bitmap != null) {
                int save = canvas.save();
                // The bitmap is clipped to the path and stretched over the whole bounds.
                canvas.clipPath(path);
                canvas.drawBitmap(bitmap, null, bounds, paint);
                canvas.restoreToCount(save);
                return;
            }
        }
        int fore = color(fill.g(), sheet, alpha);
        // A gradient needs at least two colours; otherwise a solid fill is drawn.
        if (type >= 4 && type <= 8 && fill._gradientColors != null && fill._gradientColors.size() > 1) {
            int n = fill._gradientColors.size();
            int[] colors = new int[n];
            float[] positions = new float[n];
            for (int i = 0; i < n; i++) {
                colors[i] = color(fill._gradientColors.get(i), sheet, alpha);
                // Stop positions are clamped to 0..1.
                positions[i] = Math.max(0, Math.min(1, fill._gradientPositions.get(i)));
            }
            Shader shader;
            if (type == 7 || type == 4) {
                double rad = Math.toRadians(fill.k());
                float cx = bounds.centerX(), cy = bounds.centerY();
                // The axis passes through the centre at angle k() in degrees: at 0 it runs from
                // the middle of the left edge to the middle of the right edge.
                float dx = (float) Math.cos(rad) * bounds.width() / 2, dy = (float) Math.sin(rad) * bounds.height() / 2;
                shader = new LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy, colors, positions, Shader.TileMode.CLAMP);
            } else {
                // The radius is half the longer side, but at least 1.
                float radius = Math.max(1, Math.max(bounds.width(), bounds.height()) / 2);
                shader = new RadialGradient(bounds.centerX(), bounds.centerY(), radius, colors, positions,
                        Shader.TileMode.CLAMP);
            }
            paint.setShader(shader);
        } else {
            // Only solid fills are shaded by the path's fill mode.
            paint.setColor(shade(fore, mode));
        }
        canvas.drawPath(path, paint);
    }

    /** Darkens or lightens a colour as a geometry path's fill mode says. */
    private static int shade(int argb, int mode) {
        // Modes 2 and 3 darken and modes 4 and 5 lighten; any other mode leaves the colour as it
        // is.
        float f = mode == 2 ? 0.6f : mode == 3 ? 0.8f : mode == 4 ? 1.4f : mode == 5 ? 1.2f : 1f;
        if (f == 1f) return argb;
        // Each channel is scaled and capped at 255: red 200 becomes 120 at 0.6 and 255 at 1.4.
        // Alpha is kept as is.
        int r = Math.min(255, (int) ((argb >> 16 & 0xFF) * f));
        int g = Math.min(255, (int) ((argb >> 8 & 0xFF) * f));
        int b = Math.min(255, (int) ((argb & 0xFF) * f));
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    static int color(PPColor color, ColorResolver sheet, float alpha) {
        // A missing or unresolved colour falls back to Color.DEFAULT.
        Color c = color == null ? Color.DEFAULT : color.a(sheet);
        if (c == null) c = Color.DEFAULT;
        // The colour's own alpha is scaled by the argument: 255 at 0.5 rounds to 128.
        int a = Math.round(c.getAlpha() * alpha);
        return c._argb & 0xFFFFFF | a << 24;
    }

    private static Paint linePaint(Shape shape, float alpha) {
        int color = color(shape.ab(), shape.getSheet(), alpha);
        if ((color >>> 24) == 0) return null;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // The width has a floor of 0.25, and the dash lengths scale with it: at width 2, style 7
        // gives 16 on and 6 off.
        float width = Math.max(0.25f, shape.ae());
        paint.setStrokeWidth(width);
        float[] dashes;
        switch (shape.ad()) {
            case 0: dashes = null; break;
            case 2: case 5: dashes = new float[] {width, width}; break;
            case 3: case 8: dashes = new float[] {4 * width, 3 * width, width, 3 * width}; break;
            case 4: case 9: dashes = new float[] {4 * width, 3 * width, width, 3 * width, width, 3 * width}; break;
            case 7: dashes = new float[] {8 * width, 3 * width}; break;
            // Unknown dash styles get the 4-on, 3-off pattern.
            default: dashes = new float[] {4 * width, 3 * width}; break;
        }
        if (dashes != null) paint.setPathEffect(new DashPathEffect(dashes, 0));
        return paint;
    }

    private static void a(Picture picture, Canvas canvas, RectF bounds) {
        Bitmap bitmap = bitmap(picture.getSheet(), picture.getPictureIndex());
        if (bitmap == null) return;
        float w = bitmap.getWidth(), hgt = bitmap.getHeight();
        // Each p value is divided by 65536 to give the share of the bitmap's width or height cut
        // from that side; left and top move in, right and bottom move back from the far edges.
        Rect src = new Rect(Math.round(w * picture.p(258) / 65536f), Math.round(hgt * picture.p(256) / 65536f),
                Math.round(w - w * picture.p(259) / 65536f), Math.round(hgt - hgt * picture.p(257) / 65536f));
        // A crop that leaves nothing falls back to the whole bitmap.
        if (src.isEmpty()) src = null;
        canvas.drawBitmap(bitmap, src, bounds, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
    }

    private static Bitmap bitmap(Sheet sheet, int pictureIndex) {
        // Returns null when there is no sheet, presentation or picture data, or when decoding
        // throws; BitmapFactory also gives null for data it cannot decode.
        SlideShow p = sheet == null ? null : sheet.g();
        PictureData data = p == null ? null : p.getPictureData(pictureIndex);
        if (data == null) return null;
        try {
            byte[] bytes = data.getData();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }
}

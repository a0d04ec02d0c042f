/*
 * Records path segments in two parallel arrays, one byte per segment kind and two floats per
 * point, so the path can be replayed as PDF operators, compared and hashed. The Path methods a
 * canvas calls are overridden to append to these arrays, and arcTo breaks arcs into cubic curves.
 * transform and computeBounds work on the stored points. writeTo walks both arrays together,
 * advancing through coords by the number of points each kind takes.
 */
package com.dalnevia.office.pdfExport;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Arrays;

/**
 * A path that PdfCanvas can write as PDF path operators: it keeps its own segments (moves, lines,
 * cubic curves, closes), which an Android Path does not give back.
 */
public class PdfPath extends Path {
    private static final int MOVE = 0;
    private static final int LINE = 1;
    private static final int CUBIC = 2;
    private static final int CLOSE = 3;
    /** Points each kind of segment takes. */
    private static final int[] POINTS = {1, 1, 3, 0};

    /**
     * Starting capacities; add doubles types when full and grows coords to at least what the new
     * segment needs.
     */
    private byte[] types = new byte[16];
    private float[] coords = new float[64];
    private int typeCount;
    private int coordCount;
    private FillType fillType = FillType.WINDING;
    /**
     * End point of the last segment that has points; arcTo compares against it to skip a needless
     * joining line.
     */
    private float lastX;
    private float lastY;

    private void add(int type, float... xy) {
        if (typeCount == types.length)
            types = Arrays.copyOf(types, typeCount * 2);
        if (coordCount + xy.length > coords.length)
            coords = Arrays.copyOf(coords, Math.max(coords.length * 2, coordCount + xy.length));
        types[typeCount++] = (byte) type;
        System.arraycopy(xy, 0, coords, coordCount, xy.length);
        coordCount += xy.length;
        // CLOSE carries no coordinates, so the last point is left as it was.
        if (xy.length > 0) {
            lastX = xy[xy.length - 2];
            lastY = xy[xy.length - 1];
        }
    }

    @Override
    public void reset() {
        // Capacity is kept, and the fill type and last point are left as they were.
        typeCount = 0;
        coordCount = 0;
    }

    @Override
    public boolean isEmpty() {
        return typeCount == 0;
    }

    @Override
    public void setFillType(FillType ft) {
        fillType = ft;
    }

    @Override
    public FillType getFillType() {
        return fillType;
    }

    @Override
    public void moveTo(float x, float y) {
        add(MOVE, x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        // A first segment without a move gets an implicit move to (0,0), so writeTo never emits a
        // line before a moveto.
        if (typeCount == 0)
            add(MOVE, 0, 0);
        add(LINE, x, y);
    }

    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        if (typeCount == 0)
            add(MOVE, 0, 0);
        add(CUBIC, x1, y1, x2, y2, x3, y3);
    }

    @Override
    public void close() {
        // Closing an empty path adds nothing.
        if (typeCount > 0)
            add(CLOSE);
    }

    @Override
    public void addRect(RectF rect, Direction dir) {
        addRect(rect.left, rect.top, rect.right, rect.bottom, dir);
    }

    @Override
    public void addRect(float left, float top, float right, float bottom, Direction dir) {
        moveTo(left, top);
        if (dir == Direction.CW) {
            lineTo(right, top);
            lineTo(right, bottom);
            lineTo(left, bottom);
        } else {
            lineTo(left, bottom);
            lineTo(right, bottom);
            lineTo(right, top);
        }
        close();
    }

    /**
     * Adds the arc of the oval from startAngle over sweepAngle degrees (clockwise, as on a
     * canvas), joined by a line to the current point; cubic curves of at most 90 degrees each.
     */
    @Override
    public void arcTo(RectF oval, float startAngle, float sweepAngle) {
        float cx = oval.centerX();
        float cy = oval.centerY();
        float rx = oval.width() / 2;
        float ry = oval.height() / 2;
        double start = Math.toRadians(startAngle);
        float x0 = cx + rx * (float) Math.cos(start);
        float y0 = cy + ry * (float) Math.sin(start);
        // An empty path starts at the arc's first point; otherwise a line joins the current point
        // to it unless the two coincide.
        if (typeCount == 0)
            moveTo(x0, y0);
        else if (x0 != lastX || y0 != lastY)
            lineTo(x0, y0);
        // Sweep 180 gives 2 pieces of 90 degrees; sweep 0 gives none, leaving only the move or
        // line above. A negative sweep runs the other way with a negative step.
        int pieces = (int) Math.ceil(Math.abs(sweepAngle) / 90f);
        if (pieces == 0)
            return;
        double step = Math.toRadians(sweepAngle) / pieces;
        // control point distance of a cubic that follows a circular arc of angle step
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        // For oval (0,0,100,100) from 0 over 180 degrees, k is about 0.5523, and the first piece
        // ends at (50,100) with control points (100,77.6) and (77.6,100).
        for (int i = 0; i < pieces; i++) {
            double a0 = start + i * step;
            double a1 = a0 + step;
            double cos0 = Math.cos(a0), sin0 = Math.sin(a0), cos1 = Math.cos(a1), sin1 = Math.sin(a1);
            cubicTo(cx + rx * (float) (cos0 - k * sin0), cy + ry * (float) (sin0 + k * cos0),
                    cx + rx * (float) (cos1 + k * sin1), cy + ry * (float) (sin1 - k * cos1),
                    cx + rx * (float) cos1, cy + ry * (float) sin1);
        }
    }

    /** Makes this path a copy of src. */
    public void copyFrom(PdfPath src) {
        // Full array copies, so later edits to either path leave the other unchanged.
        types = Arrays.copyOf(src.types, src.types.length);
        coords = Arrays.copyOf(src.coords, src.coords.length);
        typeCount = src.typeCount;
        coordCount = src.coordCount;
        fillType = src.fillType;
        lastX = src.lastX;
        lastY = src.lastY;
    }

    /** Maps the points with matrix into dst (a PdfPath), or into this path when dst is null. */
    @Override
    public void transform(Matrix matrix, Path dst) {
        // A dst that is not a PdfPath is not written; this path is transformed in place instead.
        PdfPath target = dst instanceof PdfPath ? (PdfPath) dst : this;
        if (target != this) {
            // dst keeps its own fill type; only segments, points and the last point are copied.
            FillType targetFill = target.fillType;
            target.copyFrom(this);
            target.fillType = targetFill;
        }
        // Maps coordCount / 2 points in place; segment kinds are unchanged.
        matrix.mapPoints(target.coords, 0, target.coords, 0, target.coordCount / 2);
        if (target.coordCount > 0) {
            target.lastX = target.coords[target.coordCount - 2];
            target.lastY = target.coords[target.coordCount - 1];
        }
    }

    @Override
    public void transform(Matrix matrix) {
        transform(matrix, null);
    }

    /** The bounds of the points (control points included). */
    @Override
    public void computeBounds(RectF bounds, boolean exact) {
        // exact is not used; an empty path clears bounds.
        if (coordCount == 0) {
            bounds.setEmpty();
            return;
        }
        // Starts from the first point as a zero-size rectangle and unions in each later point.
        bounds.set(coords[0], coords[1], coords[0], coords[1]);
        for (int i = 2; i < coordCount; i += 2)
            bounds.union(coords[i], coords[i + 1]);
    }

    /** Writes the segments as path construction operators. */
    public void writeTo(PdfWriter writer) {
        int c = 0;
        for (int i = 0; i < typeCount; i++) {
            switch (types[i]) {
                case MOVE:
                    writer.moveTo(coords[c], coords[c + 1]);
                    break;
                case LINE:
                    writer.lineTo(coords[c], coords[c + 1]);
                    break;
                case CUBIC:
                    writer.curveTo(coords[c], coords[c + 1], coords[c + 2], coords[c + 3], coords[c + 4], coords[c + 5]);
                    break;
                // Only CLOSE reaches this branch.
                default:
                    writer.closePath();
                    break;
            }
            // MOVE and LINE advance 2 floats, CUBIC advances 6 and CLOSE advances none.
            c += 2 * POINTS[types[i]];
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PdfPath))
            return false;
        PdfPath p = (PdfPath) o;
        // Only the used parts of the arrays are compared, so spare capacity does not matter; the
        // last point is not compared.
        if (p.fillType != fillType || p.typeCount != typeCount || p.coordCount != coordCount)
            return false;
        for (int i = 0; i < typeCount; i++)
            if (p.types[i] != types[i])
                return false;
        for (int i = 0; i < coordCount; i++)
            if (p.coords[i] != coords[i])
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the fill type and the bits of each point; segment kinds are left out.
        int h = fillType.hashCode();
        for (int i = 0; i < coordCount; i++)
            h = h * 31 + Float.floatToIntBits(coords[i]);
        return h;
    }
}

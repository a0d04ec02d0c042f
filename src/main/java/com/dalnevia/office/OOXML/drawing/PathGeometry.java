package com.dalnevia.office.OOXML.drawing;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.Serializable;

/**
 * A shape's outline as closed or open polygons, its points as fractions of the shape's bounds,
 * so that it can be drawn at any size.
 */
public final class PathGeometry implements Serializable
{
    private static final long serialVersionUID = 1L;
    /** x, y pairs as fractions of the bounds' width and height. */
    private final float[] points;
    /** The index (of the pair) where each polygon starts. */
    private final int[] starts;

    private PathGeometry(float[] points, int[] starts)
    {
        this.points = points;
        this.starts = starts;
    }

    /** The outline of a path within bounds, its curves made polygons. */
    public static PathGeometry fromPath(Path path, RectF bounds)
    {
        float[] approximation = path.approximate(0.5f);
        int count = approximation.length / 3;
        float[] points = new float[count * 2];
        int[] starts = new int[count];
        int polygons = 0;
        float width = Math.max(1e-3f, bounds.width());
        float height = Math.max(1e-3f, bounds.height());
        for (int i = 0; i < count; i++)
        {
            points[2 * i] = (approximation[3 * i + 1] - bounds.left) / width;
            points[2 * i + 1] = (approximation[3 * i + 2] - bounds.top) / height;
            // a jump (the same fraction twice) starts a new polygon
            if (i == 0 || (i > 0 && approximation[3 * i] == approximation[3 * (i - 1)]))
                starts[polygons++] = i;
        }
        int[] used = new int[polygons];
        System.arraycopy(starts, 0, used, 0, polygons);
        return new PathGeometry(points, used);
    }

    /** The outline drawn within bounds. */
    public Path toPath(RectF bounds)
    {
        Path path = new Path();
        int count = points.length / 2;
        int next = 0;
        for (int i = 0; i < count; i++)
        {
            float x = bounds.left + points[2 * i] * bounds.width();
            float y = bounds.top + points[2 * i + 1] * bounds.height();
            if (next < starts.length && starts[next] == i)
            {
                if (i > 0 && isClosed(starts[next - 1], i))
                    path.close();
                path.moveTo(x, y);
                next++;
            }
            else
                path.lineTo(x, y);
        }
        if (count > 0 && isClosed(starts[starts.length - 1], count))
            path.close();
        return path;
    }

    /** Whether the polygon from pair first up to (not including) pair end returns to its start. */
    private boolean isClosed(int first, int end)
    {
        int last = end - 1;
        return last > first && points[2 * first] == points[2 * last]
                && points[2 * first + 1] == points[2 * last + 1];
    }
}

package com.dalnevia.office.powerpoint.freehand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The slide show's pen: while drawing is on, strokes of the finger or mouse are drawn over the
 * slide; they are cleared when the slide changes or the pen is put away.
 */
public class FreehandDrawView extends View
{
    /** Whether touches draw (the slide show's gestures let go of them then). */
    public boolean drawingEnabled;
    private final List<Path> strokes = new ArrayList<Path>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path current;

    public FreehandDrawView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    /** The pen on or off; off clears the drawing. */
    public void setDrawingEnabled(boolean enabled)
    {
        drawingEnabled = enabled;
        if (!enabled)
            clear();
    }

    public void clear()
    {
        strokes.clear();
        current = null;
        invalidate();
    }

    public int getStrokeCount()
    {
        return strokes.size();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!drawingEnabled)
            return false;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                current = new Path();
                current.moveTo(event.getX(), event.getY());
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null)
                    current.lineTo(event.getX(), event.getY());
                break;
            default:
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        for (Path stroke : strokes)
            canvas.drawPath(stroke, paint);
    }
}

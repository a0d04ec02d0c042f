package com.dalnevia.office.powerpoint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.dalnevia.office.ui.InputDeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.Shape;

/**
 * The mouse on the slide: a press with the primary button off any shape starts a selection frame,
 * dragging stretches it, and the release selects the shapes it encloses.
 */
public class MouseHelper
{
    protected final SlideViewV2 slideView;
    /** Maps the frame to the slide. */
    public final SlideViewV2.ScrollZoomMapper coordinates;
    /** The selection frame being drawn (view pixels, corners as dragged), or null. */
    public RectF selectionRect;
    private boolean active = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MouseHelper(SlideViewV2 slideView)
    {
        this.slideView = slideView;
        this.coordinates = slideView.coordinates;
    }

    /** Puts a frame's corners in order: left above right, top above bottom. */
    public static void normalize(RectF rect)
    {
        rect.sort();
    }

    public void setActive(boolean value)
    {
        active = value;
        if (!value)
            selectionRect = null;
    }

    public boolean isPrimaryButton(MotionEvent event)
    {
        return (event.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0
                || event.getActionButton() == MotionEvent.BUTTON_PRIMARY;
    }

    /** A press on the slide (or on an editor over it). */
    public void onPress(MotionEvent event, boolean onSlide)
    {
        onTouchDown(event, onSlide);
    }

    public void onTouchDown(MotionEvent event, boolean onSlide)
    {
        if (!active || !InputDeviceUtils.isMouseEvent(event) || !isPrimaryButton(event))
            return;
        slideView.hitTester.slide = slideView.getSlide();
        Shape shape = slideView.hitTester.findShapeAt(coordinates.toSlideX(event.getX()), coordinates.toSlideY(event.getY()));
        if (shape == null)
            selectionRect = new RectF(event.getX(), event.getY(), event.getX(), event.getY());
    }

    /** The touch moved: the frame follows. */
    public void onTouch(MotionEvent event)
    {
        if (selectionRect != null && event.getActionMasked() == MotionEvent.ACTION_MOVE)
        {
            selectionRect.right = event.getX();
            selectionRect.bottom = event.getY();
            slideView.invalidate();
        }
    }

    /** The press ended: the shapes within the frame are selected. */
    public void onRelease(boolean onSlide)
    {
        if (selectionRect == null)
            return;
        if (slideView.viewer != null && slideView.viewer.isTextSelectionMode())
        {
            // over text the frame waits for the button's release to select
            RectF drawn = new RectF(selectionRect);
            normalize(drawn);
            slideView.viewer.shapeHitFinder.selectionRect = drawn;
            selectionRect = null;
            return;
        }
        RectF frame = new RectF();
        coordinates.mapFromScreen(selectionRect, frame);
        normalize(frame);
        selectionRect = null;
        slideView.invalidate();
        if (frame.width() < 1 || frame.height() < 1 || slideView.getSlide() == null)
            return;
        List<Shape> inside = new ArrayList<Shape>();
        for (Shape shape : slideView.getSlide()._shapes)
            if (shape._visible && frame.contains(shape.getAnchor()))
                inside.add(shape);
        if (!inside.isEmpty())
            slideView.selectShapes(inside);
    }

    /** Hovering and wheel events; true when taken. */
    public boolean onGenericMotion(MotionEvent event)
    {
        return false;
    }

    public boolean handleGenericMotion(MotionEvent event)
    {
        return onGenericMotion(event);
    }

    /** Draws the selection frame. */
    public void drawSelection(Paint.Style style, int color, Canvas canvas, Rect rect)
    {
        paint.setStyle(style);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
    }
}

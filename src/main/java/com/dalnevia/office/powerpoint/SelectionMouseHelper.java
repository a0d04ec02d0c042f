package com.dalnevia.office.powerpoint;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalnevia.office.ui.InputDeviceUtils;

import org.apache.poi.hslf.model.Shape;

/**
 * The mouse on a desktop: besides the selection frame, a Ctrl+click adds the shape under it to
 * the selection (or opens it when none is selected).
 */
public class SelectionMouseHelper extends MouseHelper
{
    public SelectionMouseHelper(SlideViewV2 slideView)
    {
        super(slideView);
    }

    /** A Ctrl+click on a shape; true when it was taken. */
    public boolean handleTouch(MotionEvent event)
    {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || !InputDeviceUtils.isMouseEvent(event)
                || (event.getMetaState() & KeyEvent.META_CTRL_ON) == 0)
            return false;
        slideView.hitTester.slide = slideView.getSlide();
        Shape shape = slideView.hitTester.findShapeAt(coordinates.toSlideX(event.getX()), coordinates.toSlideY(event.getY()));
        if (shape == null)
            return false;
        if (slideView.getEditShape() == null)
            slideView.selectShape(shape);
        else
            slideView.updateEditorShape(shape);
        return true;
    }
}

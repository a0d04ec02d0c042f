package com.dalnevia.office.powerpoint;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.fenlerel.awt.Graphics;

import org.apache.poi.hslf.model.Shape;

/**
 * Draws the shapes of a slide as the slide show's animations have them at a moment: hidden or
 * shown, how opaque, moved, scaled, turned and how much of them is revealed. Each shape keeps its
 * state while it is animated.
 */
public final class TextStyleUtil
{
    /** The look of one shape during an animation. */
    public static final class ShapeState
    {
        public boolean visible = true;
        /** 0..1. */
        public float alpha = 1f;
        /** Points. */
        public float dx;
        public float dy;
        public float scaleX = 1f;
        public float scaleY = 1f;
        /** Degrees. */
        public float rotation;
        /** The part of the shape shown, from its left (0..1). */
        public float reveal = 1f;
    }

    /** The state of a shape, made (the shape as it is) on first use. */
    public static ShapeState get(Shape shape)
    {
        if (shape._animationState == null)
            shape._animationState = new ShapeState();
        return shape._animationState;
    }

    /** Draws the shape as its state has it. */
    public void draw(Shape shape, Graphics graphics, boolean fast)
    {
        ShapeState state = shape._animationState;
        Canvas canvas = graphics.getCanvas();
        if (state == null || canvas == null)
        {
            shape.a(graphics, fast);
            return;
        }
        if (!state.visible || state.alpha <= 0f || state.reveal <= 0f)
            return;
        RectF bounds = shape.getAnchor();
        int save = state.alpha < 1f ? canvas.saveLayerAlpha(null, Math.round(state.alpha * 255)) : canvas.save();
        try
        {
            canvas.translate(state.dx, state.dy);
            canvas.rotate(state.rotation, bounds.centerX(), bounds.centerY());
            canvas.scale(state.scaleX, state.scaleY, bounds.centerX(), bounds.centerY());
            if (state.reveal < 1f)
                canvas.clipRect(bounds.left, bounds.top - bounds.height(), bounds.left + bounds.width() * state.reveal,
                        bounds.bottom + bounds.height());
            shape.a(graphics, fast);
        }
        finally
        {
            canvas.restoreToCount(save);
        }
    }
}

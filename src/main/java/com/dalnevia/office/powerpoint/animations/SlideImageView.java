package com.dalnevia.office.powerpoint.animations;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * A slide's picture in the slide show; while something animates on it (a transition, the shapes'
 * animations) that draws it instead.
 */
public class SlideImageView extends ImageView
{
    /** Draws the view's content while it animates. */
    public interface DrawCallback
    {
        void draw(Canvas canvas);

        boolean isDrawEnabled();
    }

    private DrawCallback actor;

    public SlideImageView(Context context)
    {
        super(context);
    }

    /** What draws the view from now on; null for its picture. */
    public void setAnimationActor(DrawCallback actor)
    {
        this.actor = actor;
        invalidate();
    }

    public DrawCallback getAnimationActor()
    {
        return actor;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (actor != null && actor.isDrawEnabled())
            actor.draw(canvas);
        else
            super.onDraw(canvas);
    }
}

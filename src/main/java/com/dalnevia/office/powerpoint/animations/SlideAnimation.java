package com.dalnevia.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;

/**
 * A transition between two slides in the slide show: over its time it draws the slide left and
 * the slide coming on the front view, each frame as the transition has them; then the front view
 * shows the new slide and the listener hears the end. Directions are PowerPoint's: 0 left, 1 up,
 * 2 right, 3 down, 4 left-up, 5 right-up, 6 left-down, 7 right-down.
 */
public abstract class SlideAnimation implements SlideImageView.DrawCallback, Runnable
{
    /** Hears the end of the transition. */
    public interface Listener
    {
        void onFinished();
    }

    /** The direction's horizontal and vertical sense: where the new slide moves to. */
    protected static final int[] DX = {-1, 0, 1, 0, -1, 1, -1, 1};
    protected static final int[] DY = {0, -1, 0, 1, -1, -1, 1, 1};

    protected final SlideImageView front;
    protected final SlideImageView back;
    protected final Rect viewBounds;
    protected final long duration;
    /** The transition's direction (or its variant). */
    protected final int direction;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    protected Bitmap from;
    protected Bitmap to;
    private Listener listener;
    private MediaPlayer sound;
    private boolean finished = true;
    private long startTime;

    protected SlideAnimation(SlideImageView front, SlideImageView back, Rect viewBounds, long duration)
    {
        this(front, back, viewBounds, duration, 0);
    }

    protected SlideAnimation(SlideImageView front, SlideImageView back, Rect viewBounds, long duration, int direction)
    {
        this.front = front;
        this.back = back;
        this.viewBounds = viewBounds;
        this.duration = Math.max(1, duration);
        this.direction = direction;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void setSound(MediaPlayer sound)
    {
        this.sound = sound;
    }

    public MediaPlayer getSound()
    {
        return sound;
    }

    public boolean isFinished()
    {
        return finished;
    }

    /** Plays the transition from one slide's picture (null: none) to the other's. */
    public void start(Bitmap from, Bitmap to)
    {
        this.from = from;
        this.to = to;
        finished = false;
        startTime = SystemClock.uptimeMillis();
        back.setImageBitmap(from);
        front.setAnimationActor(this);
        front.post(this);
    }

    /** Ends the transition where it is: the new slide shows. */
    public void stop()
    {
        if (finished)
            return;
        finish();
    }

    @Override
    public void run()
    {
        if (finished)
            return;
        if (SystemClock.uptimeMillis() - startTime >= duration)
        {
            finish();
            return;
        }
        front.invalidate();
        front.postDelayed(this, 16);
    }

    private void finish()
    {
        finished = true;
        front.removeCallbacks(this);
        front.setAnimationActor(null);
        front.setImageBitmap(to);
        back.setImageBitmap(to);
        if (listener != null)
            listener.onFinished();
    }

    @Override
    public boolean isDrawEnabled()
    {
        return !finished;
    }

    @Override
    public void draw(Canvas canvas)
    {
        float progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
        Rect area = new Rect(0, 0, front.getWidth(), front.getHeight());
        canvas.drawColor(Color.WHITE);
        drawFrame(canvas, area, progress);
    }

    /** Draws the transition at a point of its time (0..1) in the area: the new slide within its outline. */
    protected void drawFrame(Canvas canvas, Rect area, float progress)
    {
        Path outline = new Path();
        outline(outline, area, progress);
        reveal(canvas, area, outline);
    }

    /** The outline the new slide shows in at a point of the time. */
    protected void outline(Path outline, Rect area, float progress)
    {
    }

    /** Draws a slide's picture at a place (none: white). */
    protected final void drawSlide(Canvas canvas, Bitmap bitmap, RectF place)
    {
        if (bitmap == null || bitmap.isRecycled())
        {
            paint.setColor(Color.WHITE);
            canvas.drawRect(place, paint);
            return;
        }
        canvas.drawBitmap(bitmap, null, place, paint);
    }

    protected final void drawSlide(Canvas canvas, Bitmap bitmap, Rect area)
    {
        drawSlide(canvas, bitmap, new RectF(area));
    }

    /** The old slide, and the new one within the outline. */
    protected final void reveal(Canvas canvas, Rect area, Path outline)
    {
        drawSlide(canvas, from, area);
        int save = canvas.save();
        canvas.clipPath(outline);
        drawSlide(canvas, to, area);
        canvas.restoreToCount(save);
    }
}

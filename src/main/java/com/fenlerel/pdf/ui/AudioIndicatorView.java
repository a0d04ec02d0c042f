package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle that grows with the loudness of the sound being recorded, never below the minimum
 * radius.
 */
public class AudioIndicatorView extends View
{
    /** The recorder whose level shows. */
    public interface LevelSource
    {
        /** The loudest level since the last call, 0..32767. */
        int getMaxAmplitude();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LevelSource source;
    private float minRadius;

    public AudioIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public final void setAudioRecorder(LevelSource source)
    {
        this.source = source;
        postInvalidate();
    }

    public final void setMinRadius(float radius)
    {
        minRadius = radius;
    }

    public final void setFillColor(int color)
    {
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float max = Math.min(getWidth(), getHeight()) / 2f;
        float level = source != null ? source.getMaxAmplitude() / 32767f : 0;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, minRadius + (max - minRadius) * Math.min(1, level), paint);
        if (source != null && isShown())
            postInvalidateDelayed(100);
    }
}

package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour field of a dialog: it shows its colour as a swatch (an empty frame when no colour is
 * set) and opens the picker when tapped. The click listener its owner sets hears each new colour.
 */
public abstract class ColorSelectorBase extends View
{
    protected int color;
    protected boolean colorSet;
    /** The swatch must be drawn again. */
    protected boolean dirty;
    private OnClickListener colorListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSelectorBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        super.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isEnabled())
                    openPicker();
            }
        });
    }

    /** Opens the picker for this field's colour. */
    protected abstract void openPicker();

    public abstract void setColor(int color);

    /** Back to no colour (what "no colour" means is the subclass's). */
    public abstract void reset();

    public int getColor()
    {
        return color;
    }

    public boolean isColorSelected()
    {
        return colorSet;
    }

    /** The listener hears each colour picked (not the tap that opens the picker). */
    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        colorListener = listener;
    }

    /** A new colour (or none) was set: the owner hears it. */
    protected void updateColor()
    {
        if (colorListener != null)
            colorListener.onClick(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * 2, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float inset = 4 * getResources().getDisplayMetrics().density;
        if (colorSet) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(isEnabled() ? 0xFF757575 : 0xFFBDBDBD);
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
        dirty = false;
    }
}

package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dalnevia.office.officeCommon.R;

/**
 * The frame of a selected object: a translucent fill, an outline through the centres of the
 * handles, and the handle picture at the corners and in the middle of each side. Its padding (half
 * a handle on every side) keeps the handles outside the object.
 */
public class HandleDrawable extends Drawable
{
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Rect tempRect = new Rect();
    protected final BitmapDrawable handleImage;
    protected int fillColor = 0x202196F3;
    protected int strokeColor = 0xFF2196F3;

    public HandleDrawable(Context context)
    {
        handleImage = (BitmapDrawable) context.getResources().getDrawable(R.drawable.tb_s_rdot);
    }

    /** The paint the handle picture is drawn with. */
    public Paint getHandlePaint()
    {
        return handleImage.getPaint();
    }

    @Override
    public boolean getPadding(Rect padding)
    {
        int half = handleImage.getBitmap().getWidth() / 2;
        padding.set(half, half, half, half);
        return true;
    }

    @Override
    public void draw(Canvas canvas)
    {
        int w = handleImage.getBitmap().getWidth();
        int h = handleImage.getBitmap().getHeight();
        Rect b = getBounds();
        tempRect.set(b.left + w / 2, b.top + h / 2, b.right - w / 2, b.bottom - h / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRect(tempRect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        canvas.drawRect(tempRect, paint);
        int[] xs = { tempRect.left, tempRect.centerX(), tempRect.right };
        int[] ys = { tempRect.top, tempRect.centerY(), tempRect.bottom };
        for (int x : xs) {
            for (int y : ys) {
                if (x == tempRect.centerX() && y == tempRect.centerY())
                    continue;
                handleImage.setBounds(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
                handleImage.draw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Shows a color over a grey-and-white checkerboard so its transparency is visible, optionally
 * clipped to a shape and outlined. Each setter and each size change redraws everything into a
 * cached bitmap, and onDraw only copies that bitmap. While the view has no size the bitmap is
 * dropped, and onSizeChanged rebuilds it once a size is known. onMeasure always makes the view
 * square.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a preview with opacity visible as a checkboard pattern.
 */
public class OpacityPreviewView extends View {
    /**
     * Rendered preview matching the current size; null until the view has a size.
     */
    Bitmap cachedBitmap;
    protected Shape shape;
    protected int previewedColor;
    boolean border;

    public OpacityPreviewView(Context context) {
        this(context, null);
    }

    public OpacityPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OpacityPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPreviewedColor(int previewedColor) {
        this.previewedColor = previewedColor;
        rebuildBitmap();
    }

    public void setShape(Shape shape) {
        this.shape = shape;
        rebuildBitmap();
    }

    public void setBorder(boolean border) {
        this.border = border;
        rebuildBitmap();
    }

    private void rebuildBitmap() {
        // The old bitmap is recycled before it is replaced, so it must not be used elsewhere.
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
        }
        cachedBitmap = null;

        // Before layout the size is zero and no bitmap can be made; onSizeChanged will call this
        // again.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        ShapeDrawable sd = new ShapeDrawable();

        Paint gradient = new Paint();
        gradient.setStyle(Paint.Style.FILL);
        gradient.setAntiAlias(true);

        Paint colorPaint = new Paint();
        colorPaint.setStyle(Paint.Style.STROKE);
        colorPaint.setColor(Color.BLACK);
        colorPaint.setStrokeWidth(1f);
        colorPaint.setAntiAlias(true);

        cachedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        PaintFlagsDrawFilter flags = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas(cachedBitmap);
        canvas.setDrawFilter(flags);
        if (shape != null) {
            // The shape is filled white, inset by one pixel; with SRC_ATOP set, the checkerboard
            // and color that follow paint only over those opaque pixels.
            sd.setIntrinsicHeight(getHeight() - 2);
            sd.setIntrinsicWidth(getWidth() - 2);
            sd.getPaint().setStyle(Paint.Style.FILL);
            sd.getPaint().setAntiAlias(true);
            sd.setBounds(1, 1, canvas.getWidth() - 1, canvas.getHeight() - 1);
            sd.getPaint().setColor(Color.WHITE);
            sd.setShape(shape);
            sd.draw(canvas);
            gradient.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }
        else {
            // Without a shape, the whole bitmap is the white base.
            canvas.drawColor(Color.WHITE);
        }

        RectF rectF = new RectF();
        gradient.setColor(0xffC0C0C0);
        // Squares are 10 dp, rounded to pixels. With density 2 they are 20 px, and a 150 px view
        // needs 150 / 20 + 1 = 8 per row so the last partial square is covered.
        int pixel = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
        int count = Math.max(getWidth(), getHeight()) / pixel + 1;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < count; j++) {
                // Only cells where i + j is odd are grey; the others show the white base.
                if ((i + j) % 2 != 1)
                    continue;
                rectF.set(i * pixel, j * pixel, (i + 1) * pixel, (j + 1) * pixel);
                canvas.drawRect(rectF, gradient);
            }
        }
        rectF.set(0, 0, getWidth(), getHeight());
        gradient.setColor(previewedColor);
        // Drawn with the same paint, so with a shape the color is also kept inside it; its alpha
        // decides how much checkerboard shows through.
        canvas.drawRect(rectF, gradient);

        if (border) {
            if (shape != null) {
                // The shape paint becomes a one-pixel black stroke, and SRC_ATOP keeps the outline
                // on pixels already drawn.
                sd.getPaint().set(colorPaint);
                sd.setBounds(1, 1, canvas.getWidth() - 1, canvas.getHeight() - 1);
                sd.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                sd.draw(canvas);
            }
            else {
                canvas.drawRect(rectF, colorPaint);
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildBitmap();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // When the width is only a limit or unspecified, half of it is used. For example, AT_MOST
        // 600 wide with height 400 gives min(300, 400) = 300, so the view is 300 by 300.
        int sizeWidth = widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED
                ? widthSize / 2
                : widthSize;
        int size = Math.min(sizeWidth, heightSize);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cachedBitmap != null) {
            canvas.drawBitmap(cachedBitmap, 0, 0, null);
        }
    }

    public int getPreviewedColor() {
        return previewedColor;
    }

}

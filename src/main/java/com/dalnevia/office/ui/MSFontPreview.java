/*
 * Shows one line of text in a chosen typeface, placed left or right by the view's gravity and
 * centred vertically. Text size, color and gravity come from the layout attributes at
 * construction. Each setText or setTypeface call measures the text again, sets the minimum size
 * and asks for a new layout. onLayout turns gravity into a horizontal offset. onDraw draws the
 * text and, when it is wider than the view, fades out its right end toward a solid background
 * color.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.dalnevia.android.ui.VersionCompatibilityUtils;

/**
 * A view that displays a line of text with a user selected font.
 */
public class MSFontPreview extends View {
    /**
     * Built in initAttributes; setTypeface and updateTextBounds rely on it being non-null, which
     * both constructors ensure.
     */
    private Paint textPaint = null;
    private int textColor, textSize;
    private String text;
    private float density;
    /**
     * Tight bounds of the current text from the last measurement, used for the minimum size, right
     * alignment and the overflow check.
     */
    private Rect textBounds;
    private Typeface typeface;
    private int gravity;
    /**
     * Horizontal start of the text before left padding; only onLayout changes it.
     */
    private int textOffsetX = 0;

    private RectF clipRect = new RectF();
    private Paint fadePaint = new Paint();

    public MSFontPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public MSFontPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        final int[] systemAttrs = {
                android.R.attr.textSize,
                android.R.attr.textColor
        };

        TypedArray ta = context.obtainStyledAttributes(attrs, systemAttrs);

        // Falls back to 20 px when no textSize is given, and to fully transparent when no
        // textColor is given.
        textSize = ta.getDimensionPixelSize(0, 20);
        textColor = ta.getColor(1, 0x00000000);

        ta.recycle();

        // Read straight from the raw XML attribute rather than the styled array, so only a gravity
        // written on the element itself counts.
        gravity = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "gravity", Gravity.START);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        textBounds = new Rect();

        density = getResources().getDisplayMetrics().density;
    }

    /**
     * @param text
     *         The text to display
     */
    public void setText(String text) {
        this.text = text;
        updateTextBounds();
    }

    public CharSequence getText() {
        return text != null ? text : "";
    }

    /**
     * @param typeface
     *         The font typeface
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        textPaint.setTypeface(this.typeface);
        updateTextBounds();
    }

    /**
     * Does nothing while the text is null, so a typeface set first is only stored until setText
     * arrives.
     */
    private void updateTextBounds() {
        if (text != null) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            setMinimumHeight(textBounds.height());
            setMinimumWidth(textBounds.width());
            invalidate();
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int layoutDirection = VersionCompatibilityUtils.get().getLayoutDirection(getResources().getConfiguration());
        // Keeps only the horizontal start/end/left/right bits and resolves start and end against
        // the layout direction, so START becomes LEFT in left-to-right layouts.
        int absoluteGravity = Gravity.getAbsoluteGravity(gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK,
                layoutDirection);
        if (absoluteGravity == Gravity.RIGHT) {
            // Leaves a one-dp margin at the right, rounded to pixels. With width 300, text 200 and
            // density 2.75 this gives 300 - 200 - 3 = 97; the max stops the text from starting
            // left of zero when it is wider than the view.
            textOffsetX = Math.max(0, getWidth() - textBounds.width() - (int) (density + 0.5f));
        }
        else if (absoluteGravity == Gravity.LEFT) {
            textOffsetX = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (text != null) {
            // The baseline is placed so the text's ascent-to-descent box is centred. With height
            // 40, ascent -15 and descent 4 it is (40 - 4 + 15) / 2 = 25.5.
            canvas.drawText(text, textOffsetX + getPaddingLeft(),
                    (getHeight() - textPaint.descent() - textPaint.ascent()) / 2f, textPaint);

            if (textBounds.width() > getWidth()) {
                // enable size fading for the font preview label
                Drawable background = getBackground();
                // The fade paints over the text in the background color, so it only works with a
                // plain color background; otherwise the overflowing text stays as it is.
                if (!(background instanceof ColorDrawable))
                    return;

                int backgroundColor = ((ColorDrawable) background).getColor();

                fadePaint.setColor(backgroundColor);
                fadePaint.setStyle(Paint.Style.FILL);
                fadePaint.setAntiAlias(true);

                Rect clipBounds = canvas.getClipBounds();
                // The faded strip at the right edge is half the canvas height wide.
                float fadeWidth = canvas.getHeight() / 2f;

                clipRect.set(clipBounds);
                clipRect.left = clipRect.right - fadeWidth;

                // The gradient runs right to left, from the opaque background color to the same
                // color with zero alpha, so the text fades into the background at the edge.
                fadePaint.setShader(new LinearGradient(clipRect.right + 1, clipRect.centerY(), clipRect.left - 1,
                        clipRect.centerY(), backgroundColor, backgroundColor & 0x00ffffff, Shader.TileMode.REPEAT));

                canvas.drawRect(clipRect, fadePaint);
            }
        }
    }
}

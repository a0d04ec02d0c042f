/*
 * Renders a live sample of the given DifferentialFormat: a white area with optional grid lines,
 * the format's fill, up to four border lines and the preview text styled from the format's font
 * settings. Setting a format or a size change runs refreshPreview, which rebuilds the styled text,
 * reads the current drawing rect, derives the padding from its height and rebuilds the
 * StaticLayout; onDraw then paints everything inset by that padding. Horizontal text placement
 * comes from the layout alignment plus getHorizontalAlignmentX, vertical placement only from
 * getVerticalAlignmentY. Exceptions in drawing, layout building and measuring are caught and
 * ignored.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.tableData.BorderLinePainter;

public class DXFPreviewExcel extends View
{
    /**
     * Preview text with all format spans applied; it is null while no format is set, which leaves
     * layout null and no text drawn.
     */
    SpannableStringBuilder spanText = null;
    /**
     * Built by buildLayout for the current width; onDraw only rebuilds it when null, so an old
     * layout stays in use until refreshPreview runs.
     */
    Layout layout = null;
    /**
     * Base paint for the layout, created lazily by ensureTextPaint; the spans set the size and
     * color of the drawn text, while onMeasure changes this paint's size for measuring.
     */
    TextPaint textPaint = null;
    /**
     * Shared by the background, grid and border drawing, so every step that changes the stroke
     * width puts it back.
     */
    Paint paint = new Paint();
    private String previewText = "Preview";
    /**
     * Reused rect: refreshPreview and onDraw fill it with the view's drawing rect, but onMeasure
     * also overwrites it with the text bounds.
     */
    private Rect drawingRect = new Rect();
    private org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat dxf = null;
    /**
     * Screen scaledDensity from setScaleFactor, or 1.0 if no WindowManager was found; it
     * multiplies every font size.
     */
    private double scaleFactor = 1.0;
    /**
     * Inset of the cell area from the view edges, recomputed from the height before each layout
     * build and each draw.
     */
    private int padding = 10;
    //Sollen die Gitternetzlinien als Hintergrund gezeichnet werden
    public boolean drawGridLines = true;


    /**
     * Konstruktor zum initialisieren der Komponente
     *
     * @param context Context
     * @param attrs   Attribute
     */
    public DXFPreviewExcel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Must run before any text is built, because buildSpannableText and onMeasure read
        // scaleFactor.
        setScaleFactor(context);
        VersionCompatibilityUtils.getInstance().prepareView(this);
    }

    /**
     * Rebuilds only the styled text, not the layout, and does not redraw; the new text shows after
     * the next refreshPreview.
     */
    public void setText(String text)
    {
        previewText = text;
        updateSpanText();
    }

    private void updateSpanText()
    {
        spanText = buildSpannableText();
    }

    /**
     * A null format is allowed: the spans become null, so only the white area and the grid are
     * drawn.
     */
    public void setDXF(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat dxf)
    {
        this.dxf = dxf;
        refreshPreview();
    }

    /**
     * Example: an 80 px high rect gives 80 >> 3 = 10 px padding; a height of 7 or less gives 0.
     */
    private void updatePadding()
    {
        //Es wird ein Achtel der Höhe als Rand verwendet
        padding = drawingRect.height() >> 3;
    }

    public final void refreshPreview()
    {
        // Order matters: the spans come first because buildLayout measures them, and the rect and
        // padding next because they fix the layout width; postInvalidate lets this run off the UI
        // thread.
        try
        {
            updateSpanText();
            getDrawingRect(drawingRect);
            updatePadding();
            buildLayout();
            postInvalidate();
        } catch (Throwable e)
        {
            //Alles nicht kritisch
        }
    }

    /**
     * Left x for translating the layout in onDraw; layout must be non-null. Because buildLayout
     * makes the layout at least as wide as the inner area, the result usually equals left +
     * padding and the StaticLayout alignment places the text. The cases differ only for text wider
     * than the inner area: width 200, padding 10 and layout 220 give centered 10 + (-40 >> 1) =
     * -10, case 0 gives 10 and case 1 gives 200 - 10 - 220 = -30.
     */
    private int getHorizontalAlignmentX()
    {
        if (dxf == null || dxf.c == null || !dxf.c.d)
        {

            int centerWidth = layout.getWidth();
            int centerDrawingWidth = drawingRect.width() - (padding << 1);
            return drawingRect.left + padding + ((centerDrawingWidth - centerWidth) >> 1);
        }
        // Case 0 pins the layout to the left padding line, case 1 to the right one; any other
        // value falls through to centering.
        switch (dxf.c.b)
        {
            case 0:
                return drawingRect.left + padding;
            case 1:
                int width = layout.getWidth();
                int newX = drawingRect.right - padding - width;
                return newX;
        }
        int centerWidth = layout.getWidth();
        int centerDrawingWidth = drawingRect.width() - (padding << 1);
        return drawingRect.left + padding + ((centerDrawingWidth - centerWidth) >> 1);
    }

    /**
     * Top y for the layout; unlike x, this is where vertical placement really happens, since the
     * layout is only as tall as its text. Example: height 80, padding 10 and layout height 30 give
     * centered 10 + ((60 - 30) >> 1) = 25, case 0 gives 10 and case 1 gives 80 - 10 - 30 = 40.
     */
    private int getVerticalAlignmentY()
    {
        if (dxf == null || dxf.c == null || !dxf.c.c)
        {
            int centerHeight = layout.getHeight();
            int centerDrawingHeight = drawingRect.height() - (padding << 1);
            return drawingRect.top + padding + ((centerDrawingHeight - centerHeight) >> 1);
        }
        switch (dxf.c.a)
        {
            case 0:
                return drawingRect.top + padding;
            case 1:
                int height = layout.getHeight();
                return drawingRect.bottom - padding - height;
        }
        int centerHeight = layout.getHeight();
        int centerDrawingHeight = drawingRect.height() - (padding << 1);
        return drawingRect.top + padding + ((centerDrawingHeight - centerHeight) >> 1);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);
            // Reread on every draw because getDrawingRect includes the current scroll offset.
            getDrawingRect(drawingRect);
            updatePadding();
            // Covers a draw before any refresh built a layout; without a format it stays null.
            if (layout == null)
                buildLayout();
            // The save count lets restoreToCount undo both the clip and the later text
            // translation.
            int canvasSaveCount = canvas.save();
            canvas.clipRect(drawingRect);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(drawingRect, paint);
            //Zeichnen des Gitternetzes
            //------------------------------------------------------------------------------------------------------------------
            if (drawGridLines)
            {
                // Grid lines sit on the padding inset; the bottom and right ones are one pixel
                // further in, at the same positions the bottom and right border lines use.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xffcfcfcf);
                float oldStrokeWidth = paint.getStrokeWidth();
                paint.setStrokeWidth(2);
                //Unten
                canvas.drawLine(drawingRect.left, drawingRect.bottom - padding - 1, drawingRect.right, drawingRect.bottom - padding - 1, paint);
                //Links
                canvas.drawLine(drawingRect.left + padding, drawingRect.top, drawingRect.left + padding, drawingRect.bottom, paint);
                //Rechts
                canvas.drawLine(drawingRect.right - padding - 1, drawingRect.top, drawingRect.right - padding - 1, drawingRect.bottom, paint);
                //Oben
                canvas.drawLine(drawingRect.left, drawingRect.top + padding, drawingRect.right, drawingRect.top + padding, paint);
                paint.setStrokeWidth(oldStrokeWidth);
            }
            //------------------------------------------------------------------------------------------------------------------
            //Zeichnen des Hintergrundes
            //------------------------------------------------------------------------------------------------------------------
            if ((dxf != null) && (dxf.a != null))
            {
                // Fills only the inset cell area, after the grid and before the borders, so the
                // borders stay on top of the fill.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(dxf.a.a);
                canvas.drawRect(drawingRect.left + padding, drawingRect.top + padding, drawingRect.right - padding, drawingRect.bottom - padding, paint);
            }
            //------------------------------------------------------------------------------------------------------------------
            //Zeichnen des Rahmens
            //------------------------------------------------------------------------------------------------------------------
            if ((dxf != null) && (null != dxf.d))
            {
                paint.setStyle(Paint.Style.STROKE);
                // Each side is drawn only when both of its flags are true, with a 2 px stroke,
                // passing that side's two values, the second cast to short, to BorderLinePainter.
                if (dxf.d.j && dxf.d.n)
                {
                    //Unten
                    float oldStrokeWidth = paint.getStrokeWidth();
                    paint.setStrokeWidth(2);
                    BorderLinePainter.getInstance().drawBorderLine(canvas, paint,
                            drawingRect.left + padding, drawingRect.bottom - padding - 1,
                            drawingRect.right - padding, drawingRect.bottom - padding - 1,
                            dxf.d.c,
                            (short) dxf.d.d);
                    paint.setStrokeWidth(oldStrokeWidth);
                }
                if (dxf.d.k && dxf.d.o)
                {
                    //Links
                    float oldStrokeWidth = paint.getStrokeWidth();
                    paint.setStrokeWidth(2);
                    BorderLinePainter.getInstance().drawBorderLine(canvas, paint,
                            drawingRect.left + padding, drawingRect.top + padding,
                            drawingRect.left + padding, drawingRect.bottom - padding,
                            dxf.d.e,
                            (short) dxf.d.f);
                    paint.setStrokeWidth(oldStrokeWidth);
                }
                if (dxf.d.l && dxf.d.p)
                {
                    //Rechts
                    float oldStrokeWidth = paint.getStrokeWidth();
                    paint.setStrokeWidth(2);
                    BorderLinePainter.getInstance().drawBorderLine(canvas, paint,
                            drawingRect.right - padding - 1, drawingRect.top + padding,
                            drawingRect.right - padding - 1, drawingRect.bottom - padding,
                            dxf.d.g,
                            (short) dxf.d.h);
                    paint.setStrokeWidth(oldStrokeWidth);
                }
                if (dxf.d.i && dxf.d.m)
                {
                    //Oben
                    float oldStrokeWidth = paint.getStrokeWidth();
                    paint.setStrokeWidth(2);
                    BorderLinePainter.getInstance().drawBorderLine(canvas, paint,
                            drawingRect.left + padding, drawingRect.top + padding,
                            drawingRect.right - padding, drawingRect.top + padding,
                            dxf.d.a,
                            (short) dxf.d.b);
                    paint.setStrokeWidth(oldStrokeWidth);
                }
            }
            //------------------------------------------------------------------------------------------------------------------
            if (layout != null)
            {
                // The layout draws at its own origin, so the canvas is moved to the computed
                // top-left corner; anything outside the clip rect is cut off.
                canvas.translate(getHorizontalAlignmentX(), getVerticalAlignmentY());
                layout.draw(canvas);
            }
            canvas.restoreToCount(canvasSaveCount);
        } catch (Throwable e)
        {
            //Darf nicht abstüzren
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Padding and layout width both depend on the size, so a resize rebuilds them.
        refreshPreview();
    }

    private SpannableStringBuilder buildSpannableText()
    {
        // Without a format there is no styled text at all, so buildLayout leaves layout null.
        if (dxf == null)
            return null;
        try
        {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(previewText);
            int length = stringBuilder.length();
            boolean useFont = (dxf != null && null != dxf.b);
            int styleParam = 0;
            // Italic needs both dxf.b.h and dxf.b.d, bold both dxf.b.g and dxf.b.c; the flags are
            // ORed into one style for the span.
            if (useFont && dxf.b.h)
                if (dxf.b.d)
                    styleParam |= Typeface.ITALIC;
            if (useFont && dxf.b.g)
                if (dxf.b.c)
                    styleParam |= Typeface.BOLD;
            String currentFontFamily = "Arial";
            short currentFontSize = 11;
            // A positive dxf.b.b replaces the default 11 only when dxf.b.k is set; the cast drops
            // any fraction, so 10.5 becomes 10.
            if (useFont && dxf.b.k)
                if (dxf.b.b > 0.0d)
                    currentFontSize = (short) dxf.b.b;
            // The compound assignment casts back to short: 11 at scaleFactor 1.5 gives 11 * 3.0 =
            // 33, used as the span's pixel size.
            currentFontSize *= 2.0 * scaleFactor;
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(currentFontFamily, styleParam, currentFontSize, null, null);
            stringBuilder.setSpan(textAppearanceSpan, 0, length, 0);
            //Farbe setzen
            if (useFont && dxf.b.l)
            {
                // dxf.b.a is used only when dxf.b.l is set; otherwise black is set explicitly.
                ForegroundColorSpan fcs = new ForegroundColorSpan(dxf.b.a);
                stringBuilder.setSpan(fcs, 0, length, 0);
            } else
            {
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);
                stringBuilder.setSpan(fcs, 0, length, 0);
            }
            //Unterstreichen
            if (useFont && dxf.b.i)
                if (dxf.b.e)
                {
                    // Reached only when both dxf.b.i and dxf.b.e are true; strikethrough below
                    // likewise needs dxf.b.j and dxf.b.f.
                    UnderlineSpan us = new UnderlineSpan();
                    stringBuilder.setSpan(us, 0, length, 0);
                }
            //Durchgestrichen
            if (useFont && dxf.b.j)
                if (dxf.b.f)
                {
                    StrikethroughSpan ss = new StrikethroughSpan();
                    stringBuilder.setSpan(ss, 0, length, 0);
                }
            return stringBuilder;
        } catch (Throwable t)
        {
            //Darf nicht absturzen
            return null;
        }
    }

    /**
     * Created once and reused; it only adds anti-aliasing, since the spans decide size and color
     * of the drawn text.
     */
    private void ensureTextPaint()
    {
        if (null != textPaint)
            return;
        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
    }

    private void buildLayout()
    {
        try
        {
            ensureTextPaint();
            // Cleared first so that any early return or exception leaves no old layout behind.
            layout = null;
            if (spanText == null)
            {
                // Covers a format set before the spans were built; still null means no format, so
                // nothing is drawn.
                updateSpanText();
                if (spanText == null)
                    return;
            }
            float textWidth = Layout.getDesiredWidth(spanText, textPaint);
            if ((null != dxf) && (null != dxf.b))
                if (dxf.b.h)
                    if (dxf.b.d)
                    {
                        // Italic text gets half the width of its first character added: a first
                        // character 20 px wide adds 10 px.
                        float additionalWidth = 0;
                        try
                        {
                            if (spanText.length() > 0)
                                additionalWidth = Layout.getDesiredWidth(spanText, 0, 1, textPaint);
                        } catch (Throwable t)
                        {
                            //Dann halt nichts
                        }
                        textWidth += additionalWidth / 2;
                    }
            // The +1 rounds up after the int cast drops the fraction, e.g. 120.4 becomes 121.
            int layoutWidth = (int) textWidth + 1;
            //Padding abziehen
            int drawingWidth = drawingRect.width() - (padding << 1);
            // The layout is never narrower than the inner area, which lets the alignment place the
            // text inside it, nor narrower than the text, so words are not wrapped.
            if (drawingWidth < layoutWidth)
                drawingWidth = layoutWidth;
            if (drawingWidth < 0)
                drawingWidth = 0;
            //Zentriert ist default
            Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
            // Only with dxf.c.d set does dxf.c.b choose the alignment, 0 normal and 1 opposite;
            // other values keep center, matching getHorizontalAlignmentX.
            if ((null != dxf) && (null != dxf.c))
                if (dxf.c.d)
                    switch (dxf.c.b)
                    {
                        case 0:
                            alignment = Layout.Alignment.ALIGN_NORMAL;
                            break;
                        case 1:
                            alignment = Layout.Alignment.ALIGN_OPPOSITE;
                            break;
                        default:
                            break;
                    }
            // Line spacing multiplier 1, no extra spacing and no font padding.
            layout = new StaticLayout(spanText, textPaint, drawingWidth, alignment, 1.0f, 0.0f, false);
        } catch (Throwable t)
        {
            //Darf nicht absturzen
            layout = null;
            return;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try
        {
            // Measures the plain previewText at the computed size, without bold or italic or the
            // one-eighth padding; drawingRect serves as scratch here and is refilled before
            // drawing.
            ensureTextPaint();
            // The size follows buildSpannableText: 11 by default, doubled and scaled. Only the
            // text's own bounds plus view padding count towards the size.
            short currentFontSize = 11;
            if (dxf != null && null != dxf.b && dxf.b.k && dxf.b.b > 0.0d)
                currentFontSize = (short) dxf.b.b;
            currentFontSize *= 2.0 * scaleFactor;
            // Setting the paint size makes getTextBounds measure at the same size the span uses.
            textPaint.setTextSize(currentFontSize);
            textPaint.getTextBounds(previewText, 0, previewText.length(), drawingRect);
            int desiredHeight = drawingRect.height();
            int desiredWidth = drawingRect.width();
            desiredHeight += (getPaddingTop() + getPaddingBottom());
            desiredWidth += (getPaddingLeft() + getPaddingRight());
            // AT_MOST caps the desired size, EXACTLY replaces it and UNSPECIFIED keeps it; desired
            // 140 with AT_MOST 100 gives 100.
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            if (widthMode == MeasureSpec.AT_MOST)
                desiredWidth = Math.min(desiredWidth, MeasureSpec.getSize(widthMeasureSpec));
            else if (widthMode == MeasureSpec.EXACTLY)
                desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode == MeasureSpec.AT_MOST)
                desiredHeight = Math.min(desiredHeight, MeasureSpec.getSize(heightMeasureSpec));
            else if (heightMode == MeasureSpec.EXACTLY)
                desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(desiredWidth, desiredHeight);
        } catch (Throwable t)
        {
            //Darf nicht abstucen
        }
    }


    /**
     * Ermittelt den scaleFactor so das die Darstellung auf allen Geräten gleich ist
     *
     * @param c Context Activity
     */
    private void setScaleFactor(Context c)
    {
        DisplayMetrics displaymetrics = null;

        WindowManager w = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the problem is reported and scaleFactor stays 1.0.
        if (w == null)
        {
            UiUtils.reportUnexpected();
            return;
        }
        displaymetrics = new DisplayMetrics();
        // scaledDensity includes the user's font scale, so at 2.0 the default size 11 becomes 11 *
        // 2.0 * 2.0 = 44 px.
        w.getDefaultDisplay().getMetrics(displaymetrics);

        //Jetzt den scaleFactor setzen
        scaleFactor = displaymetrics.scaledDensity;
    }
}

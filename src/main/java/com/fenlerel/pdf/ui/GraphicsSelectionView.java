package com.fenlerel.pdf.ui;

import com.fenlerel.pdf.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * A picture of a page (or of an annotation's appearance) that the user selected to copy: its
 * index among the page's pictures and its place on the view.
 */
public class GraphicsSelectionView extends View
{
    private final int graphicsIndex;
    public final boolean isAnnotationGraphics;
    private final Rect rect;
    private final Paint paint = new Paint();

    public GraphicsSelectionView(Context context, int graphicsIndex, boolean isAnnotationGraphics, Rect rectInView)
    {
        super(context);
        this.graphicsIndex = graphicsIndex;
        this.isAnnotationGraphics = isAnnotationGraphics;
        this.rect = new Rect(rectInView);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(context.getResources().getColor(R.color.pdf_selection_color) | 0xff000000);
    }

    public final int getGraphicsIndex()
    {
        return graphicsIndex;
    }

    public final Rect getRectInView()
    {
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawRect(rect, paint);
    }
}

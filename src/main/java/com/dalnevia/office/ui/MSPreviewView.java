/*
 * Draws and sizes the view entirely through a pluggable drawer. The drawer supplies the measured
 * width and height and paints the canvas with the data object stored here. A drawer must be set
 * before the view is measured or drawn, since both paths call it directly.
 */
package com.dalnevia.office.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a custom preview
 */
public class MSPreviewView extends View {
    protected PreviewDrawing.PreviewDrawer previewDrawer;
    protected Object data;

    public MSPreviewView(Context context) {
        super(context);
    }

    public MSPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setPreviewDrawer(PreviewDrawing.PreviewDrawer previewDrawer) {
        this.previewDrawer = previewDrawer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The data is passed as it stands, possibly null; setData does not redraw, so a new value
        // appears only after the next invalidate.
        previewDrawer.draw(canvas, data);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always uses the drawer's preferred size.
        setMeasuredDimension(previewDrawer.getPreviewWidth(), previewDrawer.getPreviewHeight());
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}

/*
 * Shows a choice field widget's scrollable option list as a bitmap rendered by the PDF page,
 * framed by the widget's background and border colors. loadWidget reloads the field value and
 * calls updateLayout. updateLayout computes the content size, the visible list rect and the client
 * size used by the scroll range and extent overrides, and hides the view when the page is off
 * screen. Each scroll change calls refreshBitmap, which passes the scroll offset divided by zoom
 * to the page and re-renders. That render also fills pdfText with the text layout selectOptionAt
 * uses to map a tap to an option line. loadWidget must run before layout, drawing or scroll
 * queries, since those dereference widget, the sizes and rect.
 */
package com.fenlerel.pdf.ui.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.text.TextEditor;

public class WidgetScrollableContentView extends View {
    /**
     * Starting at -1 means the first refreshBitmap never matches the cached values, so it always
     * renders.
     */
    private int lastScrollX = -1;
    private int lastScrollY = -1;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();
    private Bitmap bitmap;
    private Paint paint = new Paint();
    private WidgetView widget;
    private PDFSize contentSize;
    private PDFSize clientSize;
    private PDFText pdfText;
    private PDFRect rect;

    public WidgetScrollableContentView(Context context) {
        super(context);
    }

    public WidgetScrollableContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetScrollableContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void loadWidget(WidgetView widgetView) throws PDFError {
        this.widget = widgetView;
        // A fresh text layout for each load; it stays empty until refreshBitmap's render fills it.
        this.pdfText = new PDFText();
        PDFError.throwError(widgetView.getWidget().reloadFieldValueNative());
        this.updateLayout();
    }

    public final void updateLayout() throws PDFError {
        PDFPage pdfPage = this.getPdfPage();
        if (pdfPage != null) {
            this.contentSize = pdfPage.getDropDownContentSize(this.widget.getWidget());
            VisiblePage page = this.widget.getPage();
            PDFMatrix matrix = page.getPageMatrix();
            // If the matrix cannot be inverted, the sizes and visibility keep their previous
            // values.
            if (matrix.invert()) {
                // The visible part of the page in page coordinates
                PDFRect visibleRect = new PDFRect(0.0F, 0.0F, (float)page.view.getWidth(), (float)page.view.getHeight());
                visibleRect.convert(matrix);
                PDFSize pageSize = pdfPage.getContentSize();
                // The page rectangle is passed with its top at the page height and its bottom at
                // 0; when the visible area misses it, the list is hidden.
                if (visibleRect.intersect(0.0F, pageSize.height, pageSize.width, 0.0F)) {
                    this.setVisibility(VISIBLE);
                    this.rect = pdfPage.getWidgetDropDownRect(this.widget.getWidget(), visibleRect);
                    this.clientSize = pdfPage.getDropDownClientSize(this.widget.getWidget(), this.rect);
                } else {
                    this.setVisibility(GONE);
                }
            }
        }

    }

    protected PDFPage getPdfPage() {
        return this.widget.getPage().pdfPage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int scrollX = this.getScrollX();
        int scrollY = this.getScrollY();
        // Undoes the scroll translation applied during drawing, so the frame and bitmap stay fixed
        // over the visible area; the bitmap itself already shows the scrolled content.
        canvas.translate((float)scrollX, (float)scrollY);
        WidgetAnnotation widgetAnnotation = this.getWidget();
        RectF bounds = this.dstRect;
        bounds.set(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight());
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(widgetAnnotation.getBgrColor());
        // A fully transparent background color is replaced with opaque white, -1 being all bits
        // set.
        if (paint.getAlpha() == 0) {
            paint.setColor(-1);
        }

        canvas.drawRect(bounds, paint);
        // The border scales with zoom but never drops below one pixel; for example, 1.5 at zoom 2
        // gives 3, and 0.2 at zoom 2 gives 1.
        float borderWidth = Math.max(1.0F, widgetAnnotation.getBorderWidth() * this.widget.getPage().getZoom());
        paint = this.paint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(widgetAnnotation.getBorderColor());
        // Forced to full alpha so the border stays opaque even when its color is translucent.
        paint.setAlpha(255);
        paint.setStrokeWidth(borderWidth);
        canvas.drawRect(bounds, paint);
        if (this.bitmap != null) {
            // Resetting the paint to opaque white keeps the border color's alpha from fading the
            // bitmap.
            this.paint.setColor(-1);
            this.srcRect.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
            this.dstRect.set(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight());
            canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, this.paint);
        }

        canvas.translate((float)(-scrollX), (float)(-scrollY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        try {
            this.updateLayout();
        } catch (PDFError error) {
            Utils.showError(this.getContext(), error);
        }

    }

    @Override
    protected int computeHorizontalScrollRange() {
        return (int)this.contentSize.width;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return (int)this.clientSize.width;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // A failed lookup is logged and reported as offset 0 rather than thrown out of the scroll
        // query.
        try {
            return (int)this.getPdfPage().getDropDownContentOffset(this.widget.getWidget(), this.rect).x;
        } catch (PDFError error) {
            Log.e("WidgetScrollView", "error in computeHorizontalScrollOffset", error);
            return 0;
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return (int)this.contentSize.height;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return (int)this.clientSize.height;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        try {
            return (int)this.getPdfPage().getDropDownContentOffset(this.widget.getWidget(), this.rect).y;
        } catch (PDFError error) {
            Log.e("WidgetScrollView", "error in computeHorizontalScrollOffset", error);
            return 0;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Not forced, so a re-render happens only when the scroll position or size actually
        // changed.
        this.refreshBitmap(false);
    }

    /**
     * A negative result means the tap hit no option line, and nothing happens. Otherwise that
     * line's option is toggled and the field reloaded, and a keystroke event is sent only when
     * there is exactly one export value. The view then either stops editing, when the field
     * commits on selection change, or re-renders and hides the list.
     */
    public final void selectOptionAt(float x, float y) throws PDFError {
        PDFText.OffsetResult result = new PDFText.OffsetResult();
        if (this.pdfText.getOffset1(x, y, false, result) >= 0) {
            WidgetAnnotation widgetAnnotation = this.getWidget();
            PDFChoiceField field = (PDFChoiceField)widgetAnnotation.getField();
            field.toggleOption(result.lineIdx);
            PDFError.throwError(widgetAnnotation.reloadFieldValueNative());
            TextEditor textEditor = this.widget.getTextEditor();
            if (textEditor != null) {
                textEditor.refresh(true);
            }

            PDFView view = this.widget.getPage().view;
            if (view.formEventHandler != null) {
                String[] exportValue = field.getExportValue();
                if (exportValue.length == 1) {
                    view.formEventHandler.fieldKeystroke(field, 0, 0, (String)null, false, exportValue[0]);
                }
            }

            if (field.commitOnSelChange()) {
                this.widget.getPage().view.stopEditing(true);
            } else {
                this.widget.refreshEditor(false);
                this.refreshBitmap(true);
                this.setVisibility(GONE);
            }

        }
    }

    /**
     * The old bitmap is dropped first, so a zero-sized view or a failed render leaves nothing
     * drawn. The first matrix converts the list rect to view coordinates, and the second is
     * anchored at that rect's left and bottom. For example, a scroll of 60 pixels at zoom 2 sets a
     * content offset of 30 page units. A PDFError marks the widget's bitmap request failed and
     * stores a message.
     */
    public final void refreshBitmap(boolean force) {
        try {
            int width = this.getWidth();
            int height = this.getHeight();
            if (force || this.getScrollX() != this.lastScrollX || this.getScrollY() != this.lastScrollY || width != this.lastWidth || height != this.lastHeight) {
                this.bitmap = null;
                this.lastScrollX = this.getScrollX();
                this.lastScrollY = this.getScrollY();
                this.lastWidth = width;
                this.lastHeight = height;
                if (width > 0 && height > 0) {
                    PDFMatrix matrix = this.widget.getPage().makeMatrix(0.0F, 0.0F);
                    PDFRect dropDownRect = this.getDropDownRect();
                    dropDownRect.convert(matrix);
                    matrix = this.widget.getPage().makeMatrix(dropDownRect.left(), dropDownRect.bottom());
                    float zoom = this.widget.getPage().getZoom();
                    this.getPdfPage().setDropDownContentOffset(this.widget.getWidget(), this.rect, (float)this.lastScrollX / zoom, (float)this.lastScrollY / zoom);
                    this.bitmap = this.getPdfPage().loadWidgetDropDownContent(this.widget.getWidget(), matrix, this.rect, width, height, this.pdfText);
                    this.invalidate();
                }
            }
        } catch (PDFError error) {
            this.widget.errorText = Utils.getErrorMessage(this.getContext(), error);
            this.widget.setBitmapRequestState(AnnotationView.EBitmapRequestsState.FAILED);
        }

    }

    public WidgetAnnotation getWidget() {
        return (WidgetAnnotation)this.widget.getAnnotation();
    }

    public PDFRect getDropDownRect() {
        // Returns a copy, so callers that convert it in place, as refreshBitmap does, leave the
        // stored rect unchanged.
        return new PDFRect(this.rect.left(), this.rect.top(), this.rect.right(), this.rect.bottom());
    }

    public PDFSize getDropDownContentSize() {
        return this.contentSize;
    }

    public PDFSize getDropDownClientSize() {
        return this.clientSize;
    }
}

/*
 * Draws the text selection of one visible PDF page as a filled path, places the selection cursor
 * handles, and offers a popup menu that copies the text or adds highlight, strikeout or underline
 * markup. Touch events go to the SelectionCursors helper, after its page matrix is refreshed so
 * page coordinates map into this overlay's own coordinates. Selection callbacks show or hide the
 * menu and recompute cursorPoint, in overlay coordinates, and cursorScreenPoint, in window
 * coordinates. The popup and any external context menu listener read those two points. The page,
 * selection and cursors fields must be set before touch, menu or selection callbacks run, because
 * those paths use them without null checks.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.ClipboardManager;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFPrivateData;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.PDFTextFormatting;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.HighlightAnnotation;
import com.fenlerel.pdf.annotation.StrikeOutAnnotation;
import com.fenlerel.pdf.annotation.TextMarkupAnnotation;
import com.fenlerel.pdf.annotation.UnderlineAnnotation;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.SelectionHandles;
import com.fenlerel.pdf.ui.text.SelectionListener;

public final class SelectionOverlay extends ViewGroup implements SelectionListener {
    /**
     * Assigned from outside this class; while it is null, getPageMatrix returns null, so onDraw
     * and onLayout do nothing.
     */
    VisiblePage page;
    SelectionHandles selection;
    SelectionCursors cursors;
    /**
     * Stays -1 until showSelectionMenu copies the cursors' active id; any value other than the
     * start id makes updateCursorPositions anchor to the end handle.
     */
    private int activeCursorId = -1;
    /**
     * Passed to the cursors' layout; when false, startSelectionAt collapses all four handle points
     * onto the touch point.
     */
    boolean cursorFollowsTouch = true;
    private Paint fillPaint = new Paint();
    private Path selectionPath = new Path();
    private RectF bounds = new RectF();
    /**
     * Point under the active handle in overlay coordinates, where the popup is shown.
     */
    private Point cursorPoint = new Point();
    /**
     * The same point shifted by the overlay's window location, handed to an external context menu
     * listener.
     */
    private Point cursorScreenPoint = new Point();
    private int highlightColor;
    private SelectionPopup popup;
    /**
     * Non-null only during addMarkup, so annotations created from the popup menu get no title.
     */
    private String author;

    private SelectionOverlay(Context context, byte unused) {
        super(context, null, 0);
        this.popup = new SelectionPopup(context, this);
        this.popup.popupWindow.setOutsideTouchable(false);
        this.popup.popupWindow.setFocusable(false);
        // Every branch returns true, so the item always counts as handled; a PDFError from
        // creating markup is shown to the user instead of propagating.
        this.popup.menuCallback = new SelectionPopup.MenuCallback() {
            @Override
            public final boolean onMenuItemSelected(MenuItem item) {
                try {
                    if (item.getItemId() == R.id.selection_highlight_text) {
                        SelectionOverlay.this.addMarkupAnnotation(HighlightAnnotation.class, (String)null);
                    } else if (item.getItemId() == R.id.selection_strikeout_text) {
                        SelectionOverlay.this.addMarkupAnnotation(StrikeOutAnnotation.class, (String)null);
                    } else if (item.getItemId() == R.id.selection_underline_text) {
                        SelectionOverlay.this.addMarkupAnnotation(UnderlineAnnotation.class, (String)null);
                    } else if (item.getItemId() == R.id.selection_copy_text) {
                        PDFTextFormatting formatting = null;

                        // If the formatting object cannot be created, the error is logged and the
                        // copy still runs with null formatting, which skips scale setup in
                        // getSelectedText.
                        try {
                            formatting = new PDFTextFormatting();
                        } catch (PDFError error) {
                            ThrowableExtension.printStackTrace(error);
                        }

                        String text = SelectionOverlay.this.getSelectedText(formatting);
                        ((ClipboardManager)SelectionOverlay.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
                        // The markup branches need no clearing here, because addMarkupAnnotation
                        // clears the selection itself on success.
                        SelectionOverlay.this.page.view.clearTextSelection();
                    }
                } catch (PDFError error) {
                    Utils.showError(SelectionOverlay.this.getContext(), error);
                }

                return true;
            }
        };
        this.popup.inflate(R.menu.pdf_selection_popup);
        this.highlightColor = context.getResources().getColor(R.color.pdf_selection_color);
        // ViewGroup skips onDraw by default; without this the selection fill would never be
        // painted.
        this.setWillNotDraw(false);
    }

    public SelectionOverlay(Context context) {
        this(context, (byte)0);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PDFMatrix matrix = this.getPageMatrix();
        if (matrix != null) {
            StringBuilder message = new StringBuilder();
            message.append("onDraw ");
            message.append(this.page.pageText.quadrilaterals());
            this.fillPaint.setColor(this.highlightColor);
            this.selectionPath.reset();
            // The overlay's own extent is passed with each quadrilateral when it is added to the
            // path.
            this.bounds.set(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight());

            // All selected quadrilaterals go into one path and are filled with one drawPath call,
            // so overlapping areas are painted once rather than blended twice.
            for(int index = 0; index < this.page.pageText.quadrilaterals(); ++index) {
                PDFQuadrilateral quadrilateral = this.page.pageText.getQuadrilateral(index);
                Utils.addQuadrilateralToPath(this.selectionPath, quadrilateral, matrix, this.bounds);
            }

            canvas.drawPath(this.selectionPath, this.fillPaint);
        }
    }

    final void setContextMenuVisibility(boolean visible) {
        PDFView view = this.page.view;
        // An external context menu handler may take over the selection menu
        if (view.contextMenuListener == null || !view.contextMenuListener.onShowContextMenu(BasePDFView.ContextMenuType.SELECTION, visible, this.cursorScreenPoint)) {
            // The popup is dismissed before it is shown again, so a repeated show moves it to the
            // current cursorPoint.
            this.popup.dismiss();
            if (visible) {
                this.popup.show(this.cursorPoint.x, this.cursorPoint.y);
            }

        } else {
            this.popup.dismiss();
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissing here keeps the popup window from staying on screen after the overlay leaves
        // the window.
        this.popup.dismiss();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The matrix is refreshed on every event because the page may have scrolled or zoomed
        // since the last layout; ignored or unhandled events fall through to the default handling.
        this.cursors.pageMatrix = this.getPageMatrix();
        return !Utils.isIgnoredTouchEvent(event) && this.cursors.onTouch(event, this, this.page.view, false, 0) ? true : super.onTouchEvent(event);
    }

    /**
     * Starts from the page's matrix and shifts it by the difference between this overlay's and the
     * page view's window positions. For example, with the overlay at window (100, 300) and the
     * page view at (100, 200), the matrix is translated by (0, -100), so a point at y=150 in the
     * page view lands at y=50 here.
     */
    final PDFMatrix getPageMatrix() {
        if (this.page == null) {
            return null;
        } else {
            PDFMatrix matrix = this.page.getPageMatrix();
            int[] location = new int[2];
            this.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            this.page.view.getLocationInWindow(location);
            // Shift from the page view's coordinates to this overlay's coordinates
            matrix.translate((float)(-(left - location[0])), (float)(-(top - location[1])));
            return matrix;
        }
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.page != null) {
            this.cursors.pageMatrix = this.getPageMatrix();
            // Cursors are laid out in the overlay's own coordinates, from (0, 0) to its width and
            // height.
            this.cursors.layout(0, 0, right - left, bottom - top, this.cursorFollowsTouch);
            this.updateCursorPositions();
        }
    }

    /**
     * Anchors cursorPoint below point1 of the active handle, offset by half the start handle
     * drawable's intrinsic width and its full height; this offset is used for both handles. For
     * example, startPoint1 (40, 80) with a 30×50 drawable gives cursorPoint (55, 130). The window
     * location is then added to get cursorScreenPoint.
     */
    public final void updateCursorPositions() {
        ImageView startView = this.getCursorStartView();
        int halfWidth = startView.getDrawable().getIntrinsicWidth() / 2;
        int height = startView.getDrawable().getIntrinsicHeight();
        if (this.activeCursorId == R.id.selection_start_id) {
            this.cursorPoint.x = this.selection.startPoint1.x + halfWidth;
            this.cursorPoint.y = this.selection.startPoint1.y + height;
        } else {
            this.cursorPoint.x = this.selection.endPoint1.x + halfWidth;
            this.cursorPoint.y = this.selection.endPoint1.y + height;
        }

        int[] location = new int[2];
        this.getLocationInWindow(location);
        this.cursorScreenPoint.x = this.cursorPoint.x + location[0];
        this.cursorScreenPoint.y = this.cursorPoint.y + location[1];
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered by both measure specs, whatever their mode.
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        switch(event.getAction() & MotionEvent.ACTION_MASK) {
            // The down case has no break, so it always falls through to the default dispatch.
            case MotionEvent.ACTION_DOWN:
                // Keep the parent from intercepting drags that start on a cursor handle
                if (event.getPointerCount() == 1 && (Utils.isPointInView(event.getRawX(), event.getRawY(), this.cursors.startHandle) || Utils.isPointInView(event.getRawX(), event.getRawY(), this.cursors.endHandle))) {
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                }
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Does nothing when no quadrilateral is selected. Otherwise the annotation is created at the
     * first quadrilateral's (x1, y1), used as both points, and each selected quadrilateral is
     * added to it. Only a modified annotation is serialized and recorded, with page index and
     * annotation id as private data, before the document state is pushed. On PDFError the document
     * returns to its last stable state and the error is rethrown, leaving the page and the
     * selection untouched.
     */
    public final void addMarkupAnnotation(Class<? extends TextMarkupAnnotation> annotationClass, String contents) throws PDFError {
        if (this.page.pageText.quadrilaterals() > 0) {
            PDFQuadrilateral first = this.page.pageText.getQuadrilateral(0);
            PDFPoint point = new PDFPoint(first.x1, first.y1);
            PDFDocument document = this.page.pdfPage.getDocument();

            try {
                TextMarkupAnnotation annotation = (TextMarkupAnnotation)this.page.pdfPage.addAnnotation(annotationClass, point, point);
                annotation.setContents(contents);
                annotation.applyProperties(this.page.view.getAnnotProps().getProperties(annotationClass));
                if (author != null)
                    annotation.setTitle(author);

                for(int index = 0; index < this.page.pageText.quadrilaterals(); ++index) {
                    annotation.addQuadrilateral(this.page.pageText.getQuadrilateral(index));
                }

                if (annotation.isModified()) {
                    this.page.pdfPage.serialize();
                    PDFError.throwError(annotation.serializeNative());
                    PDFPrivateData data = PDFPrivateData.Create();
                    data.putPageIdx(this.page.pageNumber);
                    data.putAnnotationId(annotation.getId());
                    document.setPrivateData(data);
                    document.pushState();
                }

                this.page.recycle();
                this.page.view.clearTextSelection();
            } catch (PDFError error) {
                document.restoreLastStableState();
                throw error;
            }
        }
    }

    /** Adds the markup over the selection with the author as its title. */
    public final void addMarkup(Class<? extends TextMarkupAnnotation> annotationClass, String author) throws PDFError {
        // The finally block resets author even when creation throws, so later annotations created
        // from the menu get no title.
        this.author = author;
        try {
            addMarkupAnnotation(annotationClass, null);
        } finally {
            this.author = null;
        }
    }

    public final ImageView getCursorStartView() {
        return this.cursors.startHandle;
    }

    public final void setCursorStartView(ImageView view) {
        this.cursors.startHandle = view;
    }

    public final ImageView getCursorEndView() {
        return this.cursors.endHandle;
    }

    public final void setCursorEndView(ImageView view) {
        this.cursors.endHandle = view;
    }

    public final SelectionCursors getSelectionCursors() {
        return this.cursors;
    }

    public final VisiblePage getPage() {
        return this.page;
    }

    /**
     * Extracts the text between the page text's selection start and end; with null formatting the
     * scale setup is skipped.
     */
    public final String getSelectedText(PDFTextFormatting formatting) {
        PDFText text = this.page.pageText;
        if (formatting != null) {
            formatting.initScale(this.page.pdfPage);
        }

        return text.extractText(text.getSelectionStart(), text.getSelectionEnd(), formatting);
    }

    /**
     * These four getters return the selection's live Point objects, so changing a returned point
     * moves the handle data itself.
     */
    public final Point getCursorStartPt1() {
        return this.selection.startPoint1;
    }

    public final Point getCursorStartPt2() {
        return this.selection.startPoint2;
    }

    public final Point getCursorEndPt1() {
        return this.selection.endPoint1;
    }

    public final Point getCursorEndPt2() {
        return this.selection.endPoint2;
    }

    @Override
    public final void showSelectionMenu() {
        // Paired with releaseStatics in hideSelectionMenu; the state listener is notified even
        // when no cursor is active.
        VisiblePage.initStatics();
        this.page.view.getOnSateChangeListener().onStateChanged();
        // The menu is shown only while a cursor is active, anchored under the handle recorded as
        // active.
        if (this.cursors.active) {
            this.activeCursorId = this.cursors.activeId;
            this.updateCursorPositions();
            this.setContextMenuVisibility(true);
            this.updatePopupPosition(0);
        }

    }

    @Override
    public final void hideSelectionMenu() {
        VisiblePage.releaseStatics();
        // Cursor points are recomputed even when hiding, so a later show or external listener sees
        // current positions.
        this.updateCursorPositions();
        this.setContextMenuVisibility(false);
    }

    @Override
    public final void refresh() {
        this.invalidate();
    }

    @Override
    public final void onSelectionCleared() {
        this.page.view.clearTextSelection();
    }

    @Override
    public final void redraw() {
        this.invalidate();
    }

    @Override
    public final void onSelectionIdle() {
    }

    @Override
    public final boolean isScrolling() {
        return false;
    }

    /**
     * Converts a window point to overlay coordinates by subtracting the overlay's window location.
     * For example, point (300, 500) with the overlay at window (0, 200) gives cursorPoint (300,
     * 300). With visible false or a null point, only the menu visibility changes. It always
     * returns true.
     */
    @Override
    public final boolean startSelectionAt(boolean visible, Point point) {
        if (visible && point != null) {
            int[] location = new int[2];
            this.getLocationInWindow(location);
            this.cursorPoint.x = point.x - location[0];
            this.cursorPoint.y = point.y - location[1];
            this.cursorScreenPoint.set(point.x, point.y);
            if (!this.cursorFollowsTouch) {
                SelectionHandles handles = this.cursors.selection;
                handles.startPoint1.set(this.cursorPoint.x, this.cursorPoint.y);
                handles.startPoint2.set(this.cursorPoint.x, this.cursorPoint.y);
                handles.endPoint1.set(this.cursorPoint.x, this.cursorPoint.y);
                handles.endPoint2.set(this.cursorPoint.x, this.cursorPoint.y);
            }
        }

        this.setContextMenuVisibility(visible);
        return true;
    }

    /**
     * Does nothing while cursors is null; otherwise it reads the start handle's height. For
     * example, a top inset of 24, a handle height of 40 and extraOffset 0 give a top offset of 64;
     * a bottom inset of 48 gives a bottom offset of 88.
     */
    public final void updatePopupPosition(int extraOffset) {
        if (this.cursors != null) {
            this.cursors.pageMatrix = this.getPageMatrix();
            PDFView view = this.page.view;
            int cursorHeight = this.cursors.startHandle.getHeight();
            int topOffset = view.getPageSizeProvider().getTopInset() + cursorHeight + extraOffset;
            int bottomOffset = view.getPageSizeProvider().getBottomInset() + cursorHeight;
            this.cursors.place(this.selection.startSelected, view, this, bottomOffset, topOffset, cursorHeight, cursorHeight);
        }

    }

    /**
     * Refuses when this page is not the current page. Otherwise the menu, redraw and layout are
     * refreshed even when extend reports no change, and extend's result is returned.
     */
    public final boolean extendSelection(int step, boolean forward, boolean byWord) {
        if (this.page.view.getCurrentPageIndex() != this.page.pageNumber) {
            return false;
        } else {
            boolean extended = this.selection.extend(step, forward, byWord);
            this.showSelectionMenu();
            this.invalidate();
            this.requestLayout();
            return extended;
        }
    }

    /**
     * Returns false when this page is not current or the matrix cannot be inverted. The inverted
     * matrix maps overlay coordinates back to page coordinates. The active handle is moved one
     * offset up or down, and the selection is then widened to the start or end of the line it
     * reaches.
     */
    public final boolean moveSelectionByLine(boolean up, int offset) {
        if (this.page.view.getCurrentPageIndex() != this.page.pageNumber) {
            return false;
        } else {
            PDFMatrix matrix = this.getPageMatrix();
            if (!matrix.invert()) {
                return false;
            } else {
                this.cursors.reset();
                boolean startSelected = this.selection.startSelected;
                Point cursor;
                if (startSelected) {
                    cursor = this.selection.startPoint1;
                } else {
                    cursor = this.selection.endPoint1;
                }

                if (up) {
                    // Moving up aims at x=0 on the target row, then stretches the selection to the
                    // start of the line holding the selection start, keeping anchorEnd.
                    PDFPoint point = new PDFPoint(0.0F, (float)(cursor.y - offset));
                    point.convert(matrix);
                    this.selection.moveCursor(point.x, point.y, true, startSelected);
                    int lineStart = this.selection.text.getLineStart(this.selection.text.getLineIndex(this.selection.text.getSelectionStart()));
                    this.selection.select(lineStart, this.selection.anchorEnd);
                } else {
                    // Moving down aims at the view's right edge, so the cursor lands at the end of
                    // the target line.
                    PDFPoint point = new PDFPoint((float)this.page.view.getWidth(), (float)(cursor.y + offset));
                    point.convert(matrix);
                    float minY = 0.0F;
                    SelectionHandles handles = this.selection;
                    float y = minY;
                    // A converted y below zero is clamped to 0; for example, -3.5 becomes 0.
                    if (!(point.y < minY)) {
                        y = point.y;
                    }

                    handles.moveCursor(point.x, y, true, startSelected);
                    int lineEnd = this.selection.text.getLineEnd(this.selection.text.getLineIndex(this.selection.text.getSelectionEnd()));
                    // The selection is extended to the line end only when that end is above 0.
                    if (lineEnd > 0) {
                        this.selection.select(this.selection.anchorStart, lineEnd);
                    }
                }

                this.showSelectionMenu();
                this.invalidate();
                this.requestLayout();
                return true;
            }
        }
    }

    @Override
    public final boolean onDragEvent(DragEvent event) {
        PDFView view = this.page.view;
        // Drag events are handed to the page view; without a view the event is declined.
        return view == null ? false : view.handleDragEvent(event, this);
    }
}

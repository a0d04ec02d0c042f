/*
 * Shows one slide of a slide-show document as a zoomable, scrollable page and lets the user
 * select, edit, search and drag shapes on it. PageLoader renders the current slide on a background
 * task, showing a cached thumbnail first, and hands PageTile objects to the base page view.
 * PageTile.draw also paints the frame, the pressed-shape mark, search matches and the mouse
 * selection. Selecting a shape opens a ShapeEditorView, added to the parent layout over the hidden
 * shape; exitEditMode reverses the steps openEditor takes, and exitEditorAsync defers that through
 * the viewer's idle queue. ScrollZoomMapper converts between slide and screen coordinates from the
 * current scroll and a zoom that setZoom and zoomAround keep in step, while search walks slides
 * and nested groups or tables and keeps its place in searchPath between calls.
 */
package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.KeyShortcuts;
import com.fenlerel.android.AppContext;
import com.fenlerel.edittext.EditableTextView;
import com.fenlerel.edittext.EditorCallbacks;
import com.fenlerel.edittext.Layout;
import com.fenlerel.edittext.TextUtils;
import com.fenlerel.edittext.WordIterator;
import com.fenlerel.edittext.blink.BlinkController;
import com.fenlerel.list.IntArrayList;
import com.dalnevia.android.ui.FastScrollerV2;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.dalnevia.office.pdf.PageView;
import com.dalnevia.office.powerpoint.commands.InsertAutoShapeCommand;
import com.dalnevia.office.powerpoint.commands.InsertTextShapeCommand;
import com.dalnevia.office.powerpoint.commands.tablecommands.InsertTableCommand;
import com.dalnevia.office.powerpoint.loader.PageRenderTask;
import com.dalnevia.office.powerpoint.search.SearchResultListener;
import com.dalnevia.office.powerpoint.thumbnails.ThumbnailCache;
import com.dalnevia.office.powerpoint.transfer.DragListener;
import com.dalnevia.office.powerpoint.transfer.DragSelection;
import com.dalnevia.office.powerpoint.transfer.DragUtils;
import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.ui.callbacks.Callback;
import com.dalnevia.office.ui.ribbon.controller.RibbonController;
import com.dalnevia.office.util.DragHighlightDrawer;
import com.dalnevia.office.util.SearchResultInfo;
import com.dalnevia.office.util.ValueFormatter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.Notes;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.TextShape;

public class SlideViewV2 extends PageView implements View.OnClickListener, EditorCallbacks.CursorListener, ShapeEditorView.ModeListener {

    /**
     * Receives drag callbacks through DragListener, plus a tap that hit nothing. onSingleTap calls
     * onEmptyTap only when the base view did not handle the tap, and its answer becomes the tap's
     * result.
     */
    public static interface TouchEventListener extends DragListener {
        boolean onEmptyTap();
    }

    /**
     * Told when an editor opens (isEdit true, animated) or closes (isEdit false, not animated).
     * isTextBackground is true when the editor's central view is a CentralTextView. onEditStarted
     * is relayed from this view's own onEditStarted.
     */
    public static interface ModeChangeListener {
        void onModeChanged(ShapeEditorView editor, boolean isEdit, boolean isTextBackground, boolean animate);

        void onEditStarted();
    }

    /**
     * Passed through openDocument to the PageLoader, which calls it each time a full slide
     * rendering has been handed to the view.
     */
    public static interface RenderCallback {
        void onRenderFinished();
    }

    public static String TAG = "SlideViewV2";
    /**
     * Blink controller for the text cursor; its callback clears the pressed-shape mark. It is
     * created by initTextEditor, so it is null until a document is opened.
     */
    protected BlinkController textEditor;
    /**
     * Mark over a shape the user pressed. While it is non-null, PageTile.draw paints its marker
     * and showPopupMenu anchors to it.
     */
    protected ShapePopup.Highlight highlight;
    protected TouchEventListener touchListener;
    /**
     * Shape under the last press on the slide, set by selectShapeAt and onForwardedTouchDown. A
     * long press opens the editor on it and then resets it to null.
     */
    protected Shape pressedShape;
    /**
     * The open editor over the slide, or null. While it is open it widens the scrollable content
     * (see getContentWidth) and receives keys and scroll offsets.
     */
    protected ShapeEditorView shapeEditor;
    protected ShapeHitTester hitTester = new ShapeHitTester();
    /**
     * Shared slide/screen mapping. setZoom and zoomAround keep its zoom equal to the view's zoom;
     * a few drawing steps set it to 1 briefly and then restore it.
     */
    protected ScrollZoomMapper coordinates = new ScrollZoomMapper();
    public PowerPointViewer viewer;
    protected PageLoader pageLoader;

    /**
     * Set once onEditStarted is reported and cleared by exitEditMode; while it is set, a long
     * press does not reopen an editor.
     */
    boolean editStarting;
    HighlightClearListener clearListener = new HighlightClearListener();
    /**
     * True when the current search match lies in the slide's notes rather than on the slide. In
     * that case PageTile.draw skips the on-slide highlight and the result listener gets
     * onNotesMatch.
     */
    Boolean inNotes = false;
    /**
     * Search position: entry 0 is the slide index and each later entry is a shape index at one
     * nesting level of groups and tables. A fresh level holds -1 going forward or the list size
     * going back. Example: [2, 3, 0] means slide 2, its fourth shape (a group or table), and that
     * shape's first child.
     */
    IntArrayList searchPath = new IntArrayList();
    boolean selectEnabled = true;
    protected FastScrollerV2 verticalScroller;
    protected FastScrollerV2 horizontalScroller;
    /**
     * Text shape holding the current search match; its selectedFrom and selectedTo give the
     * matched range.
     */
    TextShape highlightShape;
    /**
     * Set when a match is found while zoomMode is 0 and cleared after the next draw of that match,
     * so drawSearchHighlight receives true only once per match.
     */
    private boolean scrolledToHighlight;
    private TextFormatter textFormatter;
    boolean touchEnabled = true;
    /**
     * zoomMode saved when an editor opens, unless the open is a starting edit. exitEditMode puts
     * it back unless noRefresh is set.
     */
    private int savedScroll;
    /**
     * Shape the editor was last opened on; selectNeighbor steps from its index in the slide's
     * shape list.
     */
    private Shape editShape;
    /**
     * Whether the previous search call found something. When the next slide-wide pass fails, this
     * allows one more wrapped pass before "not found" is shown.
     */
    private boolean searchFound;
    private MouseHelper mouseHelper;
    private Paint frameBorderPaint;
    private Paint actionStrokePaint;
    /**
     * Width in pixels (5 dp) of the frame drawn around the page while the view has focus.
     */
    private final int handlePx = PowerPointViewer.dpToPx(5.0F);

    private ThumbnailCache thumbnails;

    /**
     * Navigation used by the shape popup. Slide numbers arrive 1-based, so showSlide(3) selects
     * index 2. showFirst and showLast do nothing on a document without slides.
     */
    ShapePopup.SlideNavigator viewListener = new ShapePopup.SlideNavigator() {
        @Override
        public final void showNext() {
            SlideViewV2.this.nextPage();
        }

        @Override
        public final void showSlide(int number) {
            SlideViewV2.this.onSlideSelected(number - 1);
        }

        @Override
        public final void showPrevious() {
            SlideViewV2.this.previousPage();
        }

        @Override
        public final void showLast() {
            if (SlideViewV2.this.pageLoader.document.getSlideCount() != 0) {
                SlideViewV2.this.onSlideSelected(SlideViewV2.this.pageLoader.document.getSlideCount() - 1);
            }
        }

        @Override
        public final void showFirst() {
            if (SlideViewV2.this.pageLoader.document.getSlideCount() != 0) {
                SlideViewV2.this.onSlideSelected(0);
            }
        }
    };

    public SlideViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One bitmap of a slide. ownsBitmap is false for thumbnails borrowed from the cache and true
     * for bitmaps the render task produced, so recycle frees only the latter. bitmapScale is the
     * scale the bitmap was rendered at.
     */
    final class PageTile implements PageView.TileDrawable {

        int pageIndex;
        float bitmapScale;
        Bitmap bitmap;
        boolean ownsBitmap;

        PageTile(Bitmap bm, float bitmapScale, boolean ownsBitmap, int pageIndex) {
            this.bitmap = bm;
            this.bitmapScale = bitmapScale;
            this.ownsBitmap = ownsBitmap;
            this.pageIndex = pageIndex;
        }

        @Override
        public synchronized void recycle() {
            if (bitmap != null) {
                if (ownsBitmap) bitmap.recycle();
                bitmap = null;
            }
        }

        @Override
        public synchronized void draw(Canvas canvas, float x, float y, float scale) {
            if (bitmap == null || bitmap.isRecycled()) return;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // the bitmap may have been rendered at a different scale
            float bitmapZoom = scale / bitmapScale;

            // Example: a thumbnail with bitmapScale 0.25 drawn at scale 1 gives bitmapZoom 4, so a
            // 200-pixel-wide bitmap fills an 800-pixel destination.
            Rect src = new Rect(0, 0, w, h);
            Rect dst = new Rect((int) x, (int) y, (int) (x + w * bitmapZoom), (int) (y + h * bitmapZoom));
            // One pixel outside the destination. The border and the focus frame are filled
            // rectangles; the bitmap drawn afterwards covers all of them except their edges.
            Rect border = new Rect(dst.left - 1, dst.top - 1, dst.right + 1, dst.bottom + 1);

            canvas.drawRect(border, frameBorderPaint);
            if (SlideViewV2.this.isFocused()) {
                Rect action_stroke = new Rect(dst.left - handlePx, dst.top - handlePx, dst.right + handlePx, dst.bottom + handlePx);
                canvas.drawRect(action_stroke, actionStrokePaint);
            }

            // At a zoom of about 1 the bitmap is copied without a paint. At any other zoom, the
            // filtering and antialiasing of bitmapPaint smooth the scaling.
            if (Math.abs(bitmapZoom - 1.0) < 0.001) {
                canvas.drawBitmap(bitmap, src, dst, null);
            } else {
                canvas.drawBitmap(bitmap, src, dst, bitmapPaint);
            }

            // The marker is in slide units, so the canvas is scaled about the page origin (x, y)
            // and restored afterwards, leaving later drawing unaffected.
            if (highlight != null) {
                canvas.save();
                canvas.scale(scale, scale, x, y);
                highlight.marker.draw(canvas);
                canvas.restore();
            }


            // A search match is highlighted only on the page whose index is in searchPath, and
            // only when the match is not in the notes. In every other case the hit finder draws
            // its own overlay at the page's scale.
            if (highlightShape != null && searchPath.get(0) == pageIndex && !inNotes) {
                org.apache.poi.hslf.model.TextPainter shapeText = new org.apache.poi.hslf.model.TextPainter(highlightShape);
                Layout layout = shapeText.a(PowerPointContext.get(), null);

                // The selection path of the match is built in page coordinates, and its bounds are
                // passed along with it.
                Path path = buildHighlightPath(highlightShape, layout, x, y, scale);
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);

                viewer.shapeHitFinder.drawSearchHighlight(canvas, x, y, path, bounds, scrolledToHighlight);
                // Reset after one use so the scroll request reaches the drawer once per match.
                scrolledToHighlight = false;
            } else {
                viewer.shapeHitFinder.draw(canvas, x, y, scale);
            }

            // The mouse rubber-band rectangle is in screen units. It is drawn first as a fill in
            // the search highlight colour and then as an outline.
            if (mouseHelper != null && mouseHelper.selectionRect != null) {
                MouseHelper helper = mouseHelper;
                // map the mouse selection at zoom 1
                float prevZoom = helper.coordinates.zoom;
                helper.coordinates.zoom = 1.0F;
                RectF selection = new RectF();
                helper.coordinates.mapFromScreen(helper.selectionRect, selection);
                helper.coordinates.zoom = prevZoom;
                MouseHelper.normalize(selection);
                Rect selectionRect = new Rect((int) selection.left, (int) selection.top, (int) selection.right, (int) selection.bottom);
                helper.drawSelection(Paint.Style.FILL, searchHighlightColor, canvas, selectionRect);
                helper.drawSelection(Paint.Style.STROKE, 2132375250, canvas, selectionRect);
            }
        }
    }

    public final class ScrollZoomMapper implements CoordinatesCalculator {

        public float zoom = 1;
        private CoordinatesCalculator.Listener listener;

        @Override
        public final float toScreenX(float slideX) {
            return slideX * zoom - getScrollX();
        }

        @Override
        public final float toScreenY(float slideY) {
            return slideY * zoom - getScrollY();
        }

        @Override
        public final float toSlideX(float screenX) {
            return (screenX + getScrollX()) / zoom;
        }

        @Override
        public final float toSlideY(float screenY) {
            return (screenY + getScrollY()) / zoom;
        }

        public final void mapToScreen(RectF slideRect, RectF screenRect) {
            screenRect.left = toScreenX(slideRect.left);
            screenRect.right = toScreenX(slideRect.right);
            screenRect.top = toScreenY(slideRect.top);
            screenRect.bottom = toScreenY(slideRect.bottom);
        }

        public final void mapFromScreen(RectF fromRect, RectF toRect) {
            toRect.left = toSlideX(fromRect.left);
            toRect.right = toSlideX(fromRect.right);
            toRect.top = toSlideY(fromRect.top);
            toRect.bottom = toSlideY(fromRect.bottom);
        }

        @Override
        public final void setListener(CoordinatesCalculator.Listener listener) {
            this.listener = listener;
        }

        public final void notifyChanged() {
            if (this.listener != null) {
                this.listener.onCoordinatesChanged();
            }
        }

        @Override
        public final float getZoom() {
            return zoom;
        }
    }

    /**
     * Must be set before any editor opens: openEditor, exitEditMode and onEditStarted call
     * modeListener without a null check.
     */
    public void setOnModeChangedListener(ModeChangeListener listener) {
        this.modeListener = listener;
    }

    private ModeChangeListener modeListener;

    /**
     * Must be set before drags or single taps arrive: onDragEvent and onSingleTap call it without
     * a null check.
     */
    public void setOnTouchEventListener(TouchEventListener listener) {
        this.touchListener = listener;
    }

    @Override
    public final void enableGestures() {
        super.enableGestures();
    }

    @Override
    public final void disableGestures() {
        super.disableGestures();
    }

    /**
     * The order of checks matters. Property shortcuts come first, then shape cycling, closing,
     * entering edit mode and bare modifier keys, which are swallowed. Only after those does the
     * open editor see the key, and any key still unhandled reaches the base view.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final PowerPointViewer viewer = this.viewer;
        if (viewer == null) return false;

        if (PropertyFlags.handleKey(keyCode, event, viewer)) {
            return true;
        }
        // Tab or the next-item shortcut cycles through shapes, and Shift goes backwards. The key
        // is ignored while text is being selected; in a slide show it is consumed without
        // selecting anything.
        if ((keyCode == KeyEvent.KEYCODE_TAB || KeyShortcuts.matches(event, keyCode, KeyShortcuts.NEXT_ITEM))
                && !this.viewer.isTextSelectionMode()) {
            if (!this.hasFocus()) {
                this.requestFocus();
            }

            if (!viewer.slideShowMode)
                if (event.isShiftPressed())
                    selectNeighbor(false);
                else
                    selectNeighbor(true);
            return true;
        }
        // Escape or Back closes the editor later through exitEditorAsync, and is consumed even
        // when no editor is open.
        if ((keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) && !this.viewer.isTextSelectionMode()) {
            this.exitEditorAsync(true, false);
            return true;
        }
        // Enter on a selected shape that is not yet in edit mode starts editing, after a 200 ms
        // delay in desktop mode. Otherwise editing starts through the viewer's edit actions.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (shapeEditor != null && !shapeEditor.isInEditMode()) {
                if (VersionCompatibilityUtils.isDesktopMode()) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SlideViewV2.this.shapeEditor.enterEditMode();
                        }
                    }, 200);
                } else
                    shapeEditor.enterEditMode();
            } else {
                viewer.getEditActions().startEditing();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
                || keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
            return true;
        }
        // The editor gets first chance at the key. After that, any key that is not an arrow, F2,
        // F3, F10, Menu, a navigation shortcut or a Ctrl chord puts the selected shape into edit
        // mode, and the key then goes on to the base view.
        if (shapeEditor != null) {
            if (shapeEditor.onKeyDown(keyCode, event)) {
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP
                    && keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                    && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                    && keyCode != KeyEvent.KEYCODE_DPAD_LEFT
                    && keyCode != KeyEvent.KEYCODE_F2
                    && keyCode != KeyEvent.KEYCODE_F3
                    && keyCode != KeyEvent.KEYCODE_F10
                    && keyCode != KeyEvent.KEYCODE_MENU
                    && !KeyShortcuts.matches(event, keyCode, KeyShortcuts.NAVIGATION)
                    && !event.isCtrlPressed()) {
                // typing into a selected shape starts text editing
                shapeEditor.enterEditMode();
                EditableTextView editText = getTextFormatter().editText;
                int sel = editText.getSelectionEnd();
                int start = sel;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    start = 0;
                }
                // For every key that reaches this point, start stays equal to sel, so the
                // selection collapses to a caret at its end.
                editText.setSelection(start, sel);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves the editor to the next or previous shape on the slide, wrapping round at either end.
     * With no editShape, indexOf gives -1, so going forward starts at shape 0. Example with 4
     * shapes, going back from index 0: (4 + -1) % 4 = 3, the last shape. Does nothing when editing
     * is locked or the slide has no shapes.
     */
    private void selectNeighbor(boolean next) {
        List<Shape> shapes = this.getSlide()._shapes;
        if (viewer.isEditLocked()) return;
        if (shapes == null) return;
        int sz = shapes.size();
        if (sz == 0) return;

        int idx = shapes.indexOf(editShape);
        if (next)
            idx++;
        else
            idx--;
        idx = (sz + idx) % sz;
        // By the time the queued exit runs, openEditor below has already closed the old editor and
        // opened a new one, so the exit finds a different editor and does nothing.
        exitEditorAsync(true, false);
        Shape shape = shapes.get(idx);
        openEditor(shape, false);
    }

    /**
     * The content grows by the editor's invisible margins, so parts of the editor lying outside
     * the page can be scrolled into view. getLeftMostScroll and getTopMostScroll go negative by
     * the left and top margins to match.
     */
    @Override
    protected final float getContentHeight(float zoom) {
        float d = super.getContentHeight(zoom);
        if (shapeEditor != null)
            return d + (shapeEditor.getInvisibleTop() + shapeEditor.getInvisibleBottom());
        else
            return d;
    }

    @Override
    protected final float getContentWidth(float zoom) {
        float c = super.getContentWidth(zoom);
        if (shapeEditor != null)
            return c + (shapeEditor.getInvisibleLeft() + shapeEditor.getInvisibleRight());
        else
            return c;
    }

    @Override
    protected int getLeftMostScroll() {
        if (shapeEditor != null)
            return super.getLeftMostScroll() - shapeEditor.getInvisibleLeft();
        else
            return super.getLeftMostScroll();
    }

    @Override
    protected int getTopMostScroll() {
        if (shapeEditor != null)
            return super.getTopMostScroll() - shapeEditor.getInvisibleTop();
        else
            return super.getTopMostScroll();
    }

    /**
     * Reverses openEditor. The mark is cleared and the cursor restarted, and the editor is dropped
     * before modeListener is told. The shape rectangle is committed and the text flushed before
     * this slide's thumbnail is invalidated. Selected shapes are made visible again, since
     * openEditor hid them, and the page is redrawn. noRefresh keeps the current zoomMode instead
     * of restoring savedScroll.
     */
    private void exitEditMode(boolean noRefresh) {
        clearHighlight();
        resumeTextCursor();
        editShape = null;

        // Everything above this point also runs when no editor is open, so the method still resets
        // the mark and the cursor.
        if (shapeEditor == null) return;
        final ShapeEditorView editView = shapeEditor;
        // Cleared before onModeChanged and before the view is removed, so any code that checks
        // shapeEditor during these calls already sees no editor.
        shapeEditor = null;
        editStarting = false;
        modeListener.onModeChanged(editView, false, false, false);
        editView.commitShapeRect();

        textFormatter.flushTextChange();
        thumbnails.invalidate(getSlideIdx());

        for (Shape shape : editView.getSelectedShapes()) {
            shape._visible = true;
        }
        invalidateShapes();

        editView.exitEditMode();
        ((RelativeLayout) this.getParent()).removeView(editView);
        textFormatter.detach();
        super.enableGestures();

        if (!noRefresh)
            zoomMode = savedScroll;
        restoreScroll(false, false);
    }

    /**
     * Closes the editor and reopens it on the same shape. openEditor closes the old editor at
     * once, so the queued exit later finds a different editor and does nothing.
     */
    public final void reopenEditor() {
        if (shapeEditor != null) {
            Shape shape = shapeEditor.getShape();
            exitEditorAsync(true, false);
            openEditor(shape, false);
        }
    }

    private void refreshPosition() {
        updatePageLayout();
        scrollToPosition(getScrollX(), getScrollY());
    }

    /**
     * True only when an editor is open and it reports changed text.
     */
    public final boolean isEditing() {
        return shapeEditor != null && shapeEditor.isTextChanged();
    }


    public final void flushEditor() {
        if (shapeEditor != null) {
            shapeEditor.refreshLayout();
        }
    }

    public final void refreshEditor() {
        if (shapeEditor != null) {
            shapeEditor.commitShapeRect();
        }
    }

    public final boolean dismissEditor() {
        return exitEditorAsync(true, false);
    }

    /**
     * The exit runs later through runWhenIdle and closes this editor only: one that openEditor
     * opened meanwhile stays. The result only says an editor existed when called.
     */
    final boolean exitEditorAsync(final boolean refresh, final boolean noRefresh) {
        final ShapeEditorView editor = shapeEditor;
        if (shapeEditor != null) {
            // refresh lays out the page and scroll again after closing; noRefresh is passed to
            // exitEditMode so it keeps the current zoomMode.
            viewer.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    if (shapeEditor != editor) return;
                    exitEditMode(noRefresh);
                    if (refresh) {
                        refreshPosition();
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the caret at the character under the slide point (sx, sy), using the first value that
     * ShapeHitFinder.getSelectionAt returns.
     */
    private void selectTextAt(TextShape shape, float sx, float sy) {
        textFormatter.editText.setSelection(ShapeHitFinder.getSelectionAt(shape, sx, sy).first);
    }

    /**
     * The mark is positioned relative to the tap. ax and ay are the screen distances from the tap
     * to the top-left of the shape's anchor, negated when passed on. Example: an anchor at screen
     * x 40 and a tap at x 100 give ax = -60, which is passed as 60.
     */
    protected final ShapePopup.Highlight createHighlight(MotionEvent event, Shape shape) {
        RectF hitRect = shape.getAnchor();

        float ax = coordinates.toScreenX(hitRect.left) - event.getX();
        float ay = coordinates.toScreenY(hitRect.top) - event.getY();

        float zoom = this.getZoomScale();
        return ShapePopup.createHighlight(-ax, -ay, shape, zoom);
    }

    /**
     * Insert commands are built for the current slide and passed to the document. An IOException
     * from that call is reported through the viewer's activity instead of being thrown.
     */
    public final void insertTextShape() {
        int slideIndex = pageLoader.slideIndex;

        InsertTextShapeCommand command = new InsertTextShapeCommand();
        command.insertAtSlide(slideIndex, pageLoader.document);
        try {
            pageLoader.document.a(command);
        } catch (IOException e) {
            ErrorReporter.report(viewer.activity, e, null);
        }
    }

    public final void insertAutoShape(AutoShape type) {
        int slideIndex = pageLoader.slideIndex;

        InsertAutoShapeCommand command = new InsertAutoShapeCommand();
        command.init(slideIndex, pageLoader.document, type);
        try {
            pageLoader.document.a(command);
        } catch (IOException e) {
            ErrorReporter.report(viewer.activity, e, null);
        }
    }

    public final void insertTable(int col, int row) {

        InsertTableCommand command = new InsertTableCommand();
        command.init(pageLoader.slideIndex, pageLoader.document, col, row);
        try {
            pageLoader.document.a(command);
        } catch (IOException e) {
            ErrorReporter.report(viewer.activity, e, null);
        }
    }

    /**
     * The page zoom applies at once, but the mapper's and editor's zoom change only on the next
     * message-queue turn. Until then, coordinates still convert with the old zoom.
     */
    @Override
    protected final void setZoom(final float zoom) {
        applyZoom(zoom);

        post(new Runnable() {
            @Override
            public void run() {
                coordinates.zoom = zoom;
                if (shapeEditor != null) {
                    shapeEditor.applyZoom(zoom, false);
                }
            }
        });
    }

    /**
     * Scrolls so the caret rectangle of a text editor comes into view, and returns true only when
     * it had to scroll. The rectangle from CentralTextView is relative to that view, so it is
     * offset by the scroll origin and the central view's position, plus the inner view's position
     * when the editable view is a child.
     */
    final boolean scrollToVisibleEditor() {
        if (shapeEditor == null) return false;
        Point newViewCenter = null;

        RectF visibleRect = new RectF(
                getScrollX(), getScrollY(),
                getScrollX() + getWidth(), getScrollY() + getHeight());

        ShapeEditorView editView = shapeEditor;
        if (editView.centralView instanceof CentralTextView) {
            CentralTextView ctv = (CentralTextView) editView.centralView;
            RectF textRect = ctv.getCurrentPosition();
            if (textRect != null) {
                View textView = ctv.getView();
                float lat = visibleRect.left + ctv.getLeft();
                float tat = visibleRect.top + ctv.getTop();
                if (ctv != textView) {
                    lat += textView.getLeft();
                    tat += textView.getTop();
                }
                textRect.offset(lat, tat);

                // The new scroll puts the rectangle's top-left at the centre of the view. Example:
                // an 800×600 view with text at left 1500 and top 900 scrolls to (1100, 600).
                if (!visibleRect.contains(textRect)) {
                    newViewCenter = new Point(
                            (int) (textRect.left - (visibleRect.width() / 2)),
                            (int) (textRect.top - (visibleRect.height() / 2)));
                }
            }
        }

        if (newViewCenter != null) {
            scrollToPosition(newViewCenter.x, newViewCenter.y);
            return true;
        } else {
            return false;
        }
    }

    /**
     * With a text editor open, the scroll is kept instead of being recomputed by the base view,
     * and zoomMode is reset to 0. An editor in edit mode may scroll to its caret instead. In every
     * case the fast scrollers get the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (shapeEditor != null &&
                shapeEditor.centralView instanceof CentralTextView) {
            RectF pos = shapeEditor.getCurrentPosition();
            if (pos == null) {
                restoreScroll(false, shapeEditor.isInEditMode());
                return;
            }
            if (!shapeEditor.isInEditMode() || !scrollToVisibleEditor()) {
                restoreScroll(false, shapeEditor.isInEditMode());
            }
            zoomMode = 0;
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        coordinates.notifyChanged();

        if (verticalScroller != null && horizontalScroller != null) {
            int width = getWidth();
            int height = getHeight();

            verticalScroller.setViewSize(width, height);
            horizontalScroller.setViewSize(width, height);
        }
    }

    /**
     * Keeps the slide point under the focus fixed while zooming. Example: scrollX 100, focus 50,
     * prevZoom 1 and zoom 2 give (100 + 50) × 2 − 50 = 250. Content narrower than the view is
     * centred instead, and the result is clamped between getLeftMostScroll and content width minus
     * view width.
     */
    @Override
    protected final void zoomAround(float zoom, float prevZoom, float focusx, float focusy) {
        float scrollx, scrolly;

        if (getContentWidth(zoom) <= getWidth()) {
            scrollx = getCenteredScrollX(zoom);
        } else {
            scrollx = ((getScrollX() + focusx) * zoom / prevZoom - focusx);
            if (scrollx < getLeftMostScroll()) {
                scrollx = getLeftMostScroll();
            } else if (scrollx > getContentWidth(zoom) - getWidth()) {
                scrollx = getContentWidth(zoom) - getWidth();
            }
        }

        if (getContentHeight(zoom) <= getHeight()) {
            scrolly = getCenteredScrollY(zoom);
        } else {
            scrolly = ((getScrollY() + focusy) * zoom / prevZoom - focusy);
            if (scrolly < getTopMostScroll()) {
                scrolly = getTopMostScroll();
            } else if (scrolly > getContentHeight(zoom) - getHeight()) {
                scrolly = getContentHeight(zoom) - getHeight();
            }
        }

        // Rounded to the nearest pixel, so 249.6 becomes 250.
        int intScrollX = (int) (scrollx + 0.5);
        int intScrollY = (int) (scrolly + 0.5);

        // applyZoom is called directly here only when the scroll stays where it is.
        if (getScrollX() != intScrollX || getScrollY() != intScrollY) {
            scrollTo(intScrollX, intScrollY);
        } else {
            applyZoom(zoom);
        }

        if (zoomListener != null) {
            zoomListener.onZoomChanged(this);
        }

        if (shapeEditor != null) {
            // commit the editor rectangle at the old zoom before applying the new one
            coordinates.zoom = prevZoom;
            shapeEditor.commitShapeRect();
            coordinates.zoom = zoom;
            shapeEditor.applyZoom(zoom, true);
        }

        // Set again to cover the case with no editor; the listener is then told.
        coordinates.zoom = zoom;
        coordinates.notifyChanged();
    }

    /**
     * The editor is an overlay view, so it moves by the opposite of the scroll change to stay over
     * its shape. Scrolling from y 0 to y 30 moves it up 30.
     */
    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);

        if (shapeEditor != null) {
            shapeEditor.scrollBy(oldX - newX, oldY - newY);
        }

        coordinates.notifyChanged();

        if (verticalScroller != null && horizontalScroller != null) {
            verticalScroller.setScrollPosition(newY, getHeight(), computeVerticalScrollRange());
            horizontalScroller.setScrollPosition(newX, getWidth(), computeHorizontalScrollRange());
        }
    }

    /**
     * Read once, when the class loads, from the application's resources.
     */
    public static final int searchHighlightColor =
            AppContext.get().getResources().getColor(R.color.search_highlight_primary);

    /**
     * Turns the range from selectedFrom to selectedTo in the text layout into a path on the page.
     * The path is scaled first, then moved to the scaled left edge of shapeBounds and the vertical
     * offset from TextPainter.a, both shifted by (x, y), then postRotate is applied with shape.L()
     * around the scaled centre of shapeBounds.
     */
    public static Path buildHighlightPath(TextShape shape, Layout layout, float x, float y, float scale) {

        int from = shape.selectedFrom;
        int to = shape.selectedTo;
        Path path = new Path();
        layout.getSelectionPath(from, to, path);

        Matrix pathMatrix = new Matrix();
        RectF shapeBounds = shape.h();
        pathMatrix.setScale(scale, scale);
        pathMatrix.postTranslate(shapeBounds.left * scale + x,
                org.apache.poi.hslf.model.TextPainter.a(shapeBounds, layout, shape) * scale + y);
        pathMatrix.postRotate(shape.L(),
                shapeBounds.centerX() * scale,
                shapeBounds.centerY() * scale);

        path.transform(pathMatrix);
        return path;
    }

    /**
     * Binds the view to a document, and must run before any drawing. It sets up the loader, the
     * formatter, the cursor blinker, the mouse helper and the fast scrollers, and it creates the
     * paints that PageTile.draw uses. A null document leaves the view without a loader, although a
     * TextFormatter is still built with it.
     */
    public final void openDocument(org.apache.poi.hslf.usermodel.SlideShow document, ThumbnailCache thumbnails,
                                   PowerPointViewer viewer, RenderCallback callback) {

        this.thumbnails = thumbnails;
        this.viewer = viewer;
        if (document != null) {
            this.pageLoader = new PageLoader(document, callback);
        } else {
            this.pageLoader = null;
        }
        setDocument(pageLoader);
        textFormatter = new TextFormatter(document, viewer);

        VersionCompatibilityUtils.get().setupView(this);

        initTextEditor();

        dragHighlighter.setMode(1);

        // Desktop mode gets a SelectionMouseHelper, whose handleTouch can take over touches in
        // onTouchEvent.
        if (VersionCompatibilityUtils.isDesktopMode()) {
            mouseHelper = new SelectionMouseHelper(this);
        } else {
            mouseHelper = new MouseHelper(this);
        }

        verticalScroller = new FastScrollerV2(getContext(), this, FastScrollerV2.Type.Vertical, R.drawable.pp_fastscroll_vertical_thumb, R.drawable.pp_fastscroll_vertical_thumb_pressed);
        verticalScroller.thumbAlpha = 1f;
        horizontalScroller = new FastScrollerV2(getContext(), this, FastScrollerV2.Type.Horizontal, R.drawable.pp_fastscroll_horizontal_thumb, R.drawable.pp_fastscroll_horizontal_thumb_pressed);
        horizontalScroller.thumbAlpha = 1f;

        // On large screens or in desktop mode the scrollbars stay visible.
        if (VersionCompatibilityUtils.isLargeScreen() || VersionCompatibilityUtils.isDesktopMode()) {
            verticalScroller.alwaysVisible = true;
            horizontalScroller.alwaysVisible = true;
        }

        frameBorderPaint = new Paint();
        frameBorderPaint.setColor(getResources().getColor(R.color.powerpointSlideFrameBorder));
        frameBorderPaint.setStyle(Paint.Style.FILL);
        frameBorderPaint.setStrokeWidth(1);

        actionStrokePaint = new Paint();
        actionStrokePaint.setColor(getResources().getColor(R.color.powerpointActionsStrokeColor));
        actionStrokePaint.setStyle(Paint.Style.FILL);
        actionStrokePaint.setStrokeWidth(handlePx);
    }

    public final void initTextEditor() {
        textEditor = new BlinkController(viewer.getContext());
        textEditor.addListener(this);
        textEditor.callback = clearListener;
    }

    /**
     * Cuts the loader loose. With renderTask null, a later Finished returns early and no
     * RenderCallback fires; getSlideIdx and getSlideCount then report 0 and getSlide returns null.
     */
    public final void releaseDocument() {
        thumbnails = null;

        if (pageLoader != null) {
            PageLoader loader = pageLoader;
            loader.renderTask = null;
            loader.callback = null;
            pageLoader = null;
        }
    }

    public TextFormatter getTextFormatter() {
        return textFormatter;
    }

    public int getSlideIdx() {
        return pageLoader != null ? pageLoader.slideIndex : 0;
    }

    public int getSlideCount() {
        return pageLoader != null ? pageLoader.document.getSlideCount() : 0;
    }

    /**
     * Returns null when there is no loader or the index is past the end of the slide list.
     */
    public Slide getSlide() {
        if (pageLoader == null) return null;
        int slideIdx = pageLoader.slideIndex;
        if (slideIdx >= pageLoader.document._slides.size()) return null;

        return pageLoader.document._slides.get(slideIdx);
    }

    @Override
    protected final void drawOverlay(Canvas canvas, PageSize size, float zoom, int left, int bottom) {
    }

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Draws the page, then the drop highlight while a drag is active, then the fast scrollers.
     */
    @Override
    protected final void drawPage(Canvas canvas, PageSize size, float zoom, int left, int bottom) {

        super.drawPage(canvas, size, zoom, left, bottom);

        if (dragActive) {
            // clip the drop highlight to the visible part of the page
            float prevZoom = coordinates.zoom;
            coordinates.zoom = 1f;
            // The page rectangle in view pixels, rounded. With coordinates.zoom forced to 1, the
            // mapper only adds or subtracts scroll, so each edge that falls outside the view is
            // moved to the view's edge before drawing.
            Rect rect = new Rect(left, bottom, (int) (size.width * zoom + 0.5) + left, (int) (zoom * size.height + 0.5) + bottom);
            float top = coordinates.toScreenY(rect.top);
            float botm = coordinates.toScreenY(rect.bottom);
            float lft = coordinates.toScreenX(rect.left);
            float rht = coordinates.toScreenX(rect.right);

            if (lft < 0) {
                rect.left = (int) coordinates.toSlideX(0);
            }
            if (top < 0) {
                rect.top = (int) coordinates.toSlideY(0);
            }
            float maxRight = getRight();
            if (rht > maxRight) {
                rect.right = (int) (coordinates.toSlideX(maxRight));
            }
            float maxBottom = getBottom();
            if (botm > maxBottom) {
                rect.bottom = (int) (coordinates.toSlideY(maxBottom));
            }
            // Restored before drawing so the mapper goes back to the real zoom.
            coordinates.zoom = prevZoom;
            dragHighlighter.draw(canvas, rect.left, rect.top, rect.right, rect.bottom);
        }

        // The scrollers draw in view pixels, so the canvas matrix is swapped for the identity and
        // put back afterwards. The vertical scroller starts below the visible bottom of the
        // ribbon.
        if (horizontalScroller != null && verticalScroller != null) {
            verticalScroller.setTopInset(((RibbonController) viewer.getRibbon()).getVisibleBottom());

            Matrix tempMatrix = canvas.getMatrix();
            canvas.setMatrix(new Matrix());

            verticalScroller.draw(canvas);
            horizontalScroller.draw(canvas);

            canvas.setMatrix(tempMatrix);
        }
    }

    /**
     * Finds the next or previous match for query, highlights it and switches slides when needed.
     * With refreshed false, a match still starting at the current selection is kept and only its
     * end moves; with refreshed true the search moves past it. An empty query shows a hint
     * instead.
     */
    public final void search(String query, boolean forward,
                             boolean refreshed, final PageView.PageListener pageListener,
                             final SearchResultListener resultListener) {
        // Search is case-insensitive: query and shape text are compared ignoring case, char by char.
        if (query == null || query.isEmpty()) {
            showToast(R.string.search_hint);
            return;
        }

        if (highlightShape != null) {
            // quick case: the match continues at the current selection
            String text = highlightShape.f();
            // When the query still matches at the current selection start, only selectedTo moves.
            // Example: a match at 10 with the query grown from "ab" to "abc" becomes the range 10
            // to 13.
            int sel = highlightShape.selectedFrom;
            if (!refreshed && ValueFormatter.indexOf(text, query, sel, false, true) == sel) {
                highlightShape.selectedTo = sel + query.length();
                syncSearchSlide(pageListener);
                scrolledToHighlight = (zoomMode == 0);
                invalidate();
                searchFound = true;
                if (resultListener != null) {
                    if (inNotes) {
                        resultListener.onNotesMatch(highlightShape, new SearchResultInfo());
                    } else
                        resultListener.setNotesHighlighted(false);
                }

                return;
            } else {
                // next occurrence inside the same shape
                int offset;
                if (forward) {
                    offset = ValueFormatter.indexOf(text, query, sel + 1, false, true);
                } else {
                    // A backward search starts one place before the current match; at offset 0
                    // there is nothing earlier in this shape.
                    if (sel > 0)
                        offset = ValueFormatter.indexOf(text, query, sel - 1, false, false);
                    else
                        offset = -1;
                }
                if (offset != -1) {
                    highlightShape.selectedFrom = offset;
                    highlightShape.selectedTo = offset + query.length();
                    syncSearchSlide(pageListener);
                    scrolledToHighlight = (zoomMode == 0);
                    invalidate();
                    if (resultListener != null) {
                        if (inNotes) {
                            resultListener.onNotesMatch(highlightShape, new SearchResultInfo());
                        } else
                            resultListener.setNotesHighlighted(false);
                    }
                    searchFound = true;
                    return;
                }
            }
        }

        // Otherwise the search moves on to other shapes and slides.
        final SearchResultInfo info = new SearchResultInfo();
        TextShape newHighlight = findInSlides(query, forward, pageListener, info);
        if (newHighlight != null) {
            highlightShape = newHighlight;
            // A match whose sheet is a Notes object counts as being in the notes.
            inNotes = highlightShape.getSheet() != null
                    && highlightShape.getSheet() instanceof Notes;
        } else {
            highlightShape = null;
            inNotes = false;
        }

        // findInSlides stops on coming back round to the current slide, without searching it
        // again. The second call starts that slide afresh from the reset searchPath, so a match
        // lying before the old position is still found.
        if (highlightShape != null) {
            scrolledToHighlight = (zoomMode == 0);
        } else if (this.searchFound) {
            // the previous search had results, search once more from the wrapped position
            newHighlight = findInSlides(query, forward, pageListener, info);
            if (newHighlight != null) {
                highlightShape = newHighlight;
                scrolledToHighlight = (zoomMode == 0);
                inNotes = highlightShape.getSheet() != null
                        && highlightShape.getSheet() instanceof Notes;
            } else {
                highlightShape = null;
                inNotes = false;
            }
        }

        invalidate();
        if (highlightShape != null && resultListener != null) {
            if (inNotes) {
                resultListener.onNotesMatch(highlightShape, info);
            } else
                resultListener.setNotesHighlighted(false);
        }

        // A failure clears searchFound, so the next failing search shows "not found" without
        // another wrapped pass.
        if (highlightShape == null) {
            this.searchFound = false;
            showToast(R.string.search_not_found);
            if (resultListener != null)
                resultListener.setNotesHighlighted(false);
        } else
            this.searchFound = true;

    }

    /**
     * Walks the slides from searchPath[0] in the step direction, wrapping at both ends, and stops
     * at a match or on getting back to the current slide. Example with 3 slides, current slide 1,
     * going forward: slides 1, 2 and 0 are searched, then stepSlide is 1 again and the loop ends.
     * Each slide's list is its shapes followed by the first notes text shape, if there is one.
     */
    private TextShape findInSlides(String query, boolean forward, PageView.PageListener pageListener, SearchResultInfo info) {
        TextShape newHighlight = null;
        if (pageLoader != null) {
            List<Slide> slides = pageLoader.document._slides;
            if (!slides.isEmpty()) {
                int step;
                if (forward)
                    step = 1;
                else
                    step = -1;

                // searchPath holds the slide index followed by the shape index on each nesting level
                if (searchPath.size() == 0) {
                    searchPath.add(getSlideIdx());
                }
                int stepSlide = searchPath.get(0);
                boolean hasStepped = false;
                while (!hasStepped || stepSlide != getSlideIdx()) {
                    Slide slide = slides.get(stepSlide);
                    boolean hasNotes = slide._notes != null &&
                            slide._notes.c() != null &&
                            slide._notes.c().length > 0;
                    List<Shape> shapes = new ArrayList<Shape>(slide._shapes);
                    if (hasNotes) {
                        TextShape[] notes = slide._notes.c();
                        if (notes.length > 0) {
                            shapes.add(notes[0]);
                        }
                    }
                    // A fresh slide starts before its first shape going forward, or after its last
                    // going back.
                    if (searchPath.size() == 1) {
                        searchPath.add(forward ? -1 : shapes.size());
                    }
                    newHighlight = searchShapes(shapes, query, 1, step);
                    if (newHighlight != null) {
                        break;
                    } else {
                        // A slide with no match drops the nested path entries before moving on.
                        searchPath.setSize(1);
                        hasStepped = true;
                        stepSlide += step;
                        if (stepSlide == slides.size())
                            stepSlide = 0;
                        else if (stepSlide == -1)
                            stepSlide = slides.size() - 1;
                        searchPath.set(0, stepSlide);
                    }
                }
            }
        }
        if (newHighlight == null) return null;

        // The slide is switched first, and the result becomes slideChanged in the info passed to
        // the listener.
        info.slideChanged = syncSearchSlide(pageListener);

        // Searching the whole string from the start going forward, or from the end going back,
        // selects the first or the last occurrence.
        String text = newHighlight.f();
        int offset;
        if (forward)
            offset = ValueFormatter.indexOf(text, query, 0, false, true);
        else
            offset = ValueFormatter.indexOf(text, query, text.length(), false, false);
        int selectLen = query.length();
        newHighlight.selectedFrom = offset;
        newHighlight.selectedTo = offset + selectLen;
        return newHighlight;
    }

    /**
     * Switches to the slide in searchPath when it is not the one shown, notifies pageListener, and
     * returns whether it switched. onSlideSelected also closes any open editor.
     */
    private boolean syncSearchSlide(PageView.PageListener pageListener) {
        int slideIdx = searchPath.get(0);
        if (slideIdx != getSlideIdx()) {
            onSlideSelected(slideIdx);
            if (pageListener != null)
                pageListener.onPageChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Held weakly, and a toast still reachable through it is shown again instead of building
     * another.
     */
    WeakReference<Toast> toastRef = null;

    private void showToast(int resid) {
        Toast toast = null;
        if (toastRef != null) toast = toastRef.get();
        if (toast == null) {
            // Placed at the top, centred horizontally, below the tab height plus 10.
            int offset = PowerPointViewer.dpToPx(getResources().getDimension(R.dimen.mstrt_tabs_height) + 10);
            toast = Toast.makeText(getContext(), resid, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offset);
            toastRef = new WeakReference<Toast>(toast);
        }
        toast.show();
    }

    /**
     * Searches one level of shapes, starting after searchPath[depth]. When deeper entries exist,
     * it first resumes inside the group or table recorded there, and drops those entries when
     * nothing more is found there. Groups and tables are entered with a new path entry. A text
     * shape matches when the query occurs anywhere in its string, and its index is then stored at
     * this depth.
     */
    private TextShape searchShapes(List<Shape> shapes, String query,
                                   int depth, int step) {
        int i;
        if (depth < searchPath.size() - 1) {
            // continue inside the group or table the previous match was found in
            int shapeIdx = searchPath.get(depth);

            TextShape newHighlight = searchShapes(childShapes(shapes.get(shapeIdx)),
                    query, depth + 1, step);
            if (newHighlight == null) {
                searchPath.setSize(depth + 1);
            } else {
                return newHighlight;
            }
        }

        int end;
        if (step > 0)
            end = shapes.size();
        else
            end = -1;
        // For a fresh level this starts at -1 + 1 = 0 going forward, or at size − 1 going back.
        i = searchPath.get(depth) + step;
        while (i != end) {
            Shape nextS = shapes.get(i);
            if ((nextS instanceof ShapeGroup) ||
                    (nextS instanceof PPTXTable)) {
                searchPath.set(depth, i);
                List<Shape> children = childShapes(nextS);

                searchPath.add(step > 0 ? -1 : children.size());

                TextShape newHighlight = searchShapes(children, query, depth + 1, step);
                if (newHighlight == null) {
                    searchPath.setSize(depth + 1);
                } else {
                    return newHighlight;
                }
            } else if (nextS instanceof TextShape) {
                TextShape nextShape = (TextShape) nextS;
                String nextText = nextShape.f();
                // A null string is treated as empty, so that shape gives no match.
                if (nextText == null) nextText = "";
                if (ValueFormatter.indexOf(nextText, query, 0, false, true) >= 0) {
                    searchPath.set(depth, i);
                    return nextShape;
                }
            }
            i += step;
        }
        return null;
    }

    /**
     * Precondition: the shape is a ShapeGroup or a PPTXTable; any other type fails the cast.
     */
    private static List<Shape> childShapes(Shape parentShape) {
        List<Shape> children = parentShape instanceof ShapeGroup ? ((ShapeGroup) parentShape)._shapes
                : ((PPTXTable) parentShape).F();
        return children;
    }

    /**
     * The view is redrawn only when a mark was actually removed.
     */
    public final void clearHighlight() {
        boolean invalidate = false;

        if (highlight != null) {
            highlight = null;
            invalidate = true;
        }

        if (invalidate) {
            invalidate();
        }
    }

    public final void pauseTextCursor() {
        if (textEditor != null) {
            textEditor.stop();
        }
    }

    public final void resumeTextCursor() {
        if (textEditor != null) {
            textEditor.start();
        }
    }

    /**
     * Both fast scrollers see every event first, through the non-short-circuit |, and while one of
     * them holds a drag, gestures stay off until ACTION_UP. Next, outside slide shows, the hit
     * finder decides whether the base view also gets the event. The mouse helper then tracks press
     * and release, and a SelectionMouseHelper that handles the touch ends processing there.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ShapeHitFinder.TouchResult result = new ShapeHitFinder.TouchResult(false, true);

        int action = event.getAction();

        if (verticalScroller != null && horizontalScroller != null) {
            if (verticalScroller.onTouchEvent(event) | horizontalScroller.onTouchEvent(event)) {
                if (action == MotionEvent.ACTION_DOWN) gesturesEnabled = false;
                else if (action == MotionEvent.ACTION_UP) gesturesEnabled = true;
                return true;
            } else if (action == MotionEvent.ACTION_DOWN) gesturesEnabled = true;
        }

        if (viewer != null && (!viewer.slideShowMode)) {
            ShapeHitFinder hitFinder = viewer.shapeHitFinder;
            if (hitFinder != null) {
                result = hitFinder.onTouch(event);
            }
        }

        if (mouseHelper != null) {
            if (viewer != null && (!viewer.touchLocked && !viewer.slideShowMode)) {
                mouseHelper.onTouch(event);

                boolean transferTouchHandled = false;
                if (mouseHelper instanceof SelectionMouseHelper) {
                    transferTouchHandled = ((SelectionMouseHelper) mouseHelper).handleTouch(event);
                }
                if (!transferTouchHandled) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mouseHelper.onPress(event, true);
                    }
                } else {
                    return true;
                }
            }
        }

        boolean handled = false;
        if (result.passToView) {
            // Both handled flags count, and the base view is called only when passToView is set.
            handled |= result.handled | super.onTouchEvent(event);
        } else {
            handled |= result.handled;
        }

        if (mouseHelper != null && action == MotionEvent.ACTION_UP) {
            mouseHelper.onRelease(true);
        }

        return handled;
    }

    /**
     * Hit-tests the tap in slide coordinates. A tap on the shape being edited, unless it is a
     * table, enters edit mode and places the caret. For a table not in edit mode, the tap goes to
     * the tapped cell, which then gets the caret; both of these run through post. On any other
     * tap, a shape for which I() holds gets the pressed-shape mark. Returns whether the tap was
     * used; when it was not, the mark is cleared.
     */
    public final boolean selectShapeAt(MotionEvent event) {
        boolean textHandled = false;

        // see if there is a shape at this position
        int slideIndex = pageLoader.slideIndex;
        if (slideIndex < pageLoader.document._slides.size()) {
            Slide slide = pageLoader.document._slides.get(slideIndex);
            hitTester.slide = slide;
            final float sx = coordinates.toSlideX(event.getX());
            final float sy = coordinates.toSlideY(event.getY());
            pressedShape = hitTester.findShapeAt(sx, sy);

            // a tap on the shape already being edited goes to the editor
            boolean tapOnEditShape = false;
            if (getEditShape() == pressedShape) {
                if (!(pressedShape instanceof PPTXTable)) {
                    if (shapeEditor != null && !shapeEditor.multipleSelection)
                        post(() -> {
                            shapeEditor.enterEditMode();
                            if (pressedShape != null &&
                                    shapeEditor.isInEditMode()) {
                                viewer.setEditAnchor((View) null);
                                selectTextAt((TextShape) pressedShape,
                                        sx, sy);
                            }
                        });
                    tapOnEditShape = true;
                } else if (shapeEditor != null && !shapeEditor.isInEditMode()) {
                    Shape cellShape = hitTester.findCellAt(sx, sy);
                    if (cellShape != null) {
                        shapeEditor.handleTap(event);
                        post(() -> {
                            shapeEditor.refreshLayout();
                            selectTextAt((TextShape) cellShape,
                                    sx, sy);
                        });
                    }
                    tapOnEditShape = true;
                    textHandled = true;
                }
            }

            if (!tapOnEditShape) {
                // Marks are made only when selection is enabled, a formatter exists, the
                // horizontal offset is zero and the document has at least one slide.
                if (selectEnabled && textFormatter != null
                        && getHOffset() == 0
                        && pageLoader != null
                        && !pageLoader.document._slides.isEmpty()) {

                    if (pressedShape != null && pressedShape.I()) {
                        highlight = createHighlight(event, pressedShape);
                        // While the cursor blinks, the pressed shape's screen rectangle is also
                        // reported through focusEditShape.
                        if (textEditor.isBlinking()) {
                            focusEditShape();
                        }
                        invalidate();
                        textHandled = true;
                    }
                }
            }
        }
        if (!textHandled) {
            clearHighlight();
            resumeTextCursor();
        }
        return textHandled;
    }

    public final boolean isScrollerBusy() {
        return flingScroller != null && !flingScroller.isFinished();
    }

    /**
     * Drops go to touchListener with index -1, and DRAG_LOCATION is accepted without any change.
     * Every other action first updates dragActive through updateDragState.
     */
    @Override
    public boolean onDragEvent(DragEvent event) {

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                updateDragState(event, true);
                return touchListener.onDragStarted();

            case DragEvent.ACTION_DRAG_LOCATION:
                return true;

            case DragEvent.ACTION_DROP:
                updateDragState(event, false);
                return touchListener.onDrop(event, -1);

            case DragEvent.ACTION_DRAG_ENDED:
                updateDragState(event, false);
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                updateDragState(event, false);
                return touchListener.onDragEntered(event, this);

            case DragEvent.ACTION_DRAG_EXITED:
                updateDragState(event, true);
                return touchListener.onDragExited(event, this);
        }
        return true;
    }

    /**
     * No drop highlight is shown for a non-shape drag while a shape is being edited, nor in text
     * selection mode. Otherwise keepCanvas decides whether the highlight shows, and the view is
     * redrawn.
     */
    public final void updateDragState(DragEvent event, boolean keepCanvas) {

        if (!DragUtils.isShapeDrag(event) && getEditShape() != null
                || viewer.isTextSelectionMode()) {
            this.dragActive = false;
            return;
        }

        this.dragActive = keepCanvas;

        invalidate();
    }

    private boolean dragActive = false;
    private final DragHighlightDrawer dragHighlighter =
            new DragHighlightDrawer(getResources().getDisplayMetrics().density);

    /**
     * A tap also takes focus away from the text input view. In text selection mode, with no long
     * press pending and the pointer up, the long-press timeout runs at once.
     */
    @Override
    protected final boolean onSingleTap(MotionEvent event) {
        boolean handled = super.onSingleTap(event);
        if (!handled) {
            handled = touchListener.onEmptyTap();
        }
        clearTextFocus();

        if (viewer != null && viewer.isTextSelectionMode()) {
            PowerPointTextSelectionMode selectionMode = (PowerPointTextSelectionMode) viewer.shapeHitFinder;
            if (!selectionMode.longPressPending && !selectionMode.pointerDown) {
                selectionMode.longPressTimeout.run();
            }
        }

        return handled;
    }

    /**
     * In text selection mode a double tap is handled like a long press.
     */
    @Override
    protected final boolean onDoubleTap(MotionEvent event) {
        clearTextFocus();

        if (viewer != null && viewer.isTextSelectionMode()) {
            ((PowerPointTextSelectionMode) viewer.shapeHitFinder).handleLongPress(event);
            return true;
        }
        return false;
    }

    private void clearTextFocus() {
        if (viewer != null) {
            viewer.getTextInputView().clearFocus();
        }
    }

    /**
     * The mouse helper gets the event first. Then, in text selection mode, a primary-button
     * release inside the current selection rectangle selects the text within it.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mouseHelper != null) {
            if (mouseHelper.onGenericMotion(event)) {
                return true;
            }
        }
        if (viewer != null && viewer.isTextSelectionMode()) {

            PowerPointTextSelectionMode selectionMode = (PowerPointTextSelectionMode) viewer.shapeHitFinder;

            boolean handled = false;
            MouseHelper mouseHelper = selectionMode.slideView.getMouseHelper();
            if (selectionMode.selectionRect != null &&
                    mouseHelper != null &&
                    event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
                if (mouseHelper.isPrimaryButton(event)) {
                    if (selectionMode.selectionRect.contains(event.getX(), event.getY())) {
                        selectionMode.longPressed = true;
                        selectionMode.selectInRect(selectionMode.selectionRect);
                        handled = true;
                    }
                }
            }
            if (handled) {
                return true;
            }
        }
        return false;
    }

    /**
     * A Ctrl long press with a selection mouse helper only clears the mark, and a long press
     * during a fling is ignored. In text selection mode, a touch long press (not mouse or
     * touchpad) with nothing selected selects the word under the finger and sets scrolling.
     * Otherwise the editor opens on the pressed shape, with the press forwarded to tables, unless
     * an edit is starting.
     */
    @Override
    protected final void onLongPress(MotionEvent event) {
        super.onLongPress(event);

        if (mouseHelper != null && mouseHelper instanceof SelectionMouseHelper) {
            boolean selectionHandled = false;
            if ((event.getMetaState() & KeyEvent.META_CTRL_ON) != 0) {
                ((SelectionMouseHelper) mouseHelper).slideView.clearHighlight();
                selectionHandled = true;
            }
            if (selectionHandled) return;
        }

        if (isScrollerBusy()) return;

        if (viewer != null && viewer.isTextSelectionMode()) {
            PowerPointTextSelectionMode selectionMode = (PowerPointTextSelectionMode) viewer.shapeHitFinder;
            if (!(event.getSource() == InputDevice.SOURCE_MOUSE ||
                    event.getSource() == InputDevice.SOURCE_TOUCHPAD) &&
                    selectionMode.selectedShape == null) {
                Shape shpe = selectionMode.findShapeAt(event);
                if (shpe != null && shpe instanceof TextShape) {
                    TextShape textShape = (TextShape) shpe;
                    if (!TextUtils.isEmpty(textShape.f())) {
                        // select the word under the finger
                        selectionMode.selectedShape = textShape;
                        int pos = selectionMode.findCharIndex(event, selectionMode.selectedShape);
                        String text = selectionMode.selectedShape.f();
                        WordIterator iterator = new WordIterator();
                        iterator.setCharSequence(text, pos, pos);
                        int[] range = new int[]{iterator.getBeginning(pos), iterator.getEnd(pos)};
                        // When WordIterator gives no word (a -1 bound or an empty range),
                        // getCharRange supplies the range instead.
                        if (range[0] == -1 || range[1] == -1 || range[0] == range[1]) {
                            long r = PowerPointTextSelectionMode.getCharRange(text, pos);
                            range = new int[]{TextUtils.unpackRangeStart(r), TextUtils.unpackRangeEnd(r)};
                        }
                        selectionMode.selectedShape.selectedFrom = range[0];
                        selectionMode.selectedShape.selectedTo = range[1];
                        selectionMode.longPressed = true;
                        selectionMode.slideView.invalidate();
                    }
                }
                selectionMode.scrolling = true;
            }
        } else if (pressedShape != null) {
            if (!editStarting) {
                // A tracking failure is printed rather than thrown, so it does not stop the editor
                // from opening.
                try {
                    AnalyticsTracker.trackEvent("powerpoint", "slide_view", "edit_shape_long_press");
                } catch (Throwable throwable) {
                    ThrowableExtension.printStackTrace(throwable);
                }
                // By the time the queued exit runs, openEditor below has closed the old editor at
                // once, so the exit does nothing; false skips refreshPosition.
                exitEditorAsync(false, false);
                openEditor(pressedShape, false);
                if (pressedShape instanceof PPTXTable) {
                    shapeEditor.handleTap(event);
                }
                pressedShape = null;

                clearHighlight();
                resumeTextCursor();
            }
        }
    }

    /** A press through the open editor marks the shape under it, as a press on the slide does. */
    @Override
    public void onForwardedTouchDown(MotionEvent event) {
        super.onForwardedTouchDown(event);
        hitTester.slide = getSlide();
        pressedShape = hitTester.findShapeAt(coordinates.toSlideX(event.getX()), coordinates.toSlideY(event.getY()));
    }

    /**
     * Reports the screen rectangle of pressedShape to the hit finder.
     */
    protected final void focusEditShape() {
        scrollToShape(pressedShape);
    }

    /**
     * The anchor is converted with the current scroll and zoom.
     */
    protected final void scrollToShape(Shape editShape) {
        RectF viewRect = new RectF();
        coordinates.mapToScreen(editShape.getAnchor(), viewRect);

        if (viewer.shapeHitFinder != null) {
            viewer.shapeHitFinder.onShapeFocused(viewRect);
        }
    }

    @Override
    public final void onModeExit() {
        scrollToPosition(getScrollX(), getScrollY());
    }

    /**
     * Both branches close the editor and restore zoomMode. Only a switch that is not to thumbnails
     * also lays out the page and scroll again.
     */
    @Override
    public final void onEditChanged(boolean toThumbs) {
        if (toThumbs) {
            exitEditMode(false);
        } else {
            exitEditMode(false);
            refreshPosition();
        }
    }

    @Override
    public final void onSelectionChanged() {
        viewer.showEditorMenu();
    }

    @Override
    public final void onViewChanged(View deleteZone) {
        PowerPointViewer vi = this.viewer;
        if (vi.isDragEnabled()) {
            vi.startDrag(new DragSelection(deleteZone),
                    vi.dragHost, true);
        }
    }

    /**
     * Every scrollBy call restarts the caret blink and drops the mark.
     */
    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
        resumeTextCursor();
        clearHighlight();
    }

    /**
     * Hyperlink clicks are tracked, then the hit finder handles the click; with no hit finder the
     * click counts as handled. The mark and the editor are then closed, and the caret restarts
     * only when the click was handled.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        try {
            if (id == R.id.popup_open_link) {
                AnalyticsTracker.trackEvent("powerpoint", "slide_view", "handle_hyperlink");
            }
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
        }

        boolean handled = true;
        if (viewer.shapeHitFinder != null) {
            handled = viewer.shapeHitFinder.handleClick(v);
        }

        clearHighlight();
        exitEditorAsync(true, false);
        if (handled) {
            textEditor.start();
        }
    }

    /**
     * Callback of the cursor blinker: clears the pressed-shape mark.
     */
    private final class HighlightClearListener implements Callback {
        @Override
        public void call() {
            clearHighlight();
        }
    }

    /**
     * Needs a current highlight; the popup is anchored to its anchor and acts on editShape.
     */
    public final void showPopupMenu(int resId) {
        ShapePopup.show(this.highlight.anchor, viewListener,
                viewer.getContext(), pageLoader.document, editShape, resId);
    }

    public final void selectShape(Shape shape) {
        openEditor(shape, false);
    }

    /**
     * A table cell opens its table's editor, and the tap is forwarded so the cell itself is
     * entered. The edit anchor is cleared only for text shapes that are not cells.
     */
    public final void selectShapeWithEvent(Shape shape, MotionEvent event) {
        openEditor(shape instanceof TableCell ? ((TableCell) shape)._table : shape, false);
        if (shape instanceof TextShape) {
            // open the tapped cell in edit mode right away
            shapeEditor.handleTap(event);
            post(() -> {
                shapeEditor.refreshLayout();
            });
            if (!(shape instanceof TableCell)) viewer.setEditAnchor((View) null);
        }
    }

    /**
     * The previous editor is closed at once, then editShape is set and the new editor assigned.
     */
    final void openEditor(Shape shape, boolean startingEdit) {
        try {
            if (shapeEditor != null) {
                exitEditMode(false);
                refreshPosition();
            }
            this.editShape = shape;

            shapeEditor = ShapeViewFactory.create(this,
                    shape, pageLoader, getTextFormatter(), true);

            if (shapeEditor != null) {
                ((RelativeLayout) this.getParent()).addView(shapeEditor);
                super.disableGestures();

                // The shape is hidden and the page redrawn, so the page does not draw it under the
                // editor; exitEditMode makes it visible again.
                shape._visible = false;
                invalidateShapes();
                modeListener.onModeChanged(shapeEditor, true,
                        shapeEditor.centralView instanceof CentralTextView, true);
                // When startingEdit is true, savedScroll keeps the value saved by an earlier open.
                if (!startingEdit) {
                    savedScroll = zoomMode;
                }
            }
        } catch (Throwable e) {
            ErrorReporter.report(viewer.activity, e, null);
            shapeEditor = null;
        }
    }

    public final void updateEditorShape(Shape shape) {
        if (shapeEditor != null) {
            shapeEditor.addToSelection(shape);
        }
    }

    /**
     * Changing slides clears the mark, queues the editor's exit and restarts the cursor before the
     * base view switches.
     */
    @Override
    public final boolean onSlideSelected(int slideIdx) {
        clearHighlight();
        exitEditorAsync(true, false);
        resumeTextCursor();
        if (pageLoader != null && pageLoader.document != null) {
            pageLoader.document.i();
        }
        return super.onSlideSelected(slideIdx);
    }

    public Shape getEditShape() {
        return editShape;
    }

    public CoordinatesCalculator getCoordinatesCalculator() {
        return coordinates;
    }

    @Override
    public final void onEditStarted() {
        editStarting = true;
        modeListener.onEditStarted();
    }

    @Override
    protected final float getPageScale(PageSize pageSize) {
        // The page is shown at 90% of the base fit scale, so a base scale of 2.0 becomes 1.8.
        return super.getPageScale(pageSize) * 0.9f;
    }

    @Override
    public final void disableTouch() {
        touchEnabled = false;
    }

    @Override
    public final void enableTouch() {
        touchEnabled = true;
    }

    /**
     * Dereferences shapeEditor directly, so it may be called only while an editor is open.
     */
    public void setMultipleSelection(boolean value) {
        shapeEditor.setMultipleSelection(value);
    }

    public final boolean isMultiSelect() {
        return shapeEditor.multipleSelection;
    }

    /**
     * Groups and tables are dropped. The first remaining shape opens the editor, multiple
     * selection is switched on when more than one remains, and the rest are then added. When
     * nothing remains, no editor is opened.
     */
    public final void selectShapes(List<Shape> shapes) {
        exitEditorAsync(true, false);

        List<Shape> filtered = new ArrayList<Shape>();
        for (Shape shape : shapes) {
            // tables and groups can't be part of a multiple selection
            if (shape instanceof PPTXTable || shape instanceof ShapeGroup) continue;
            filtered.add(shape);
        }
        if (filtered.size() == 0) return;

        openEditor(filtered.get(0), false);
        if (filtered.size() > 1) {
            setMultipleSelection(true);
        }
        for (int i = 1; i < filtered.size(); i++) {
            updateEditorShape(filtered.get(i));
        }
    }

    public final void stopTextCursor() {
        if (textEditor != null)
            textEditor.stop();
    }


    public MouseHelper getMouseHelper() {
        return mouseHelper;
    }

    /**
     * Unlike dismissEditor, this closes the editor at once, then hides the keyboard when the text
     * input has focus.
     */
    public final void leaveEditMode() {
        if (shapeEditor != null) {
            exitEditMode(false);
            refreshPosition();
        }

        View currentFocus = viewer.getTextInputView();
        if (currentFocus.hasFocus()) {
            viewer.keyboardHelper.hideKeyboard();
            currentFocus.clearFocus();
        }
    }

    /**
     * Loads the current slide for the base page view. A cached thumbnail is shown first, then one
     * background PageRenderTask renders the slide at the requested scale. A request that arrives
     * while a task runs sets reloadPending, and however the task ends (Finished, Error or
     * Canceled), a pending request starts again at the current zoom. loadPage and the completion
     * methods all lock the loader.
     */
    public final class PageLoader implements LoadCallback, PageView.PageSource {
        int slideIndex;
        PageRenderTask renderTask;
        private boolean reloadPending;
        private boolean useThumbnail = true;
        org.apache.poi.hslf.usermodel.SlideShow document;
        private SlideRenderer renderer;
        RenderCallback callback;

        PageLoader(org.apache.poi.hslf.usermodel.SlideShow document, RenderCallback callback) {
            this.document = document;
            renderer = new DefaultSlideRenderer(this.document);
            this.callback = callback;
        }

        @Override
        public final int getPageCount() {
            return document.getSlideCount();
        }

        @Override
        public final int getCurrentPage() {
            return slideIndex;
        }

        /**
         * A new slide resets useThumbnail, so its thumbnail shows before its render completes.
         */
        @Override
        public final void setCurrentPage(int slideIndex) {
            this.slideIndex = slideIndex;
            useThumbnail = true;
            SlideViewV2.this.reloadPage();
        }

        @Override
        public final synchronized Rect loadPage(float scale) {
            int pageIndex = this.slideIndex;
            // show the cached thumbnail until the full rendering is done
            if (SlideViewV2.this.thumbnails != null && useThumbnail) {
                Bitmap bitmap = SlideViewV2.this.thumbnails.getThumbnail(pageIndex);
                if (bitmap != null) {
                    float thumbnailScale = SlideViewV2.this.thumbnails.thumbnailScale;
                    PageTile tile = new PageTile(bitmap, thumbnailScale, false, pageIndex);
                    SlideViewV2.this.setPageTile(pageIndex, tile);
                    // Cleared after use, so the thumbnail is shown once per setCurrentPage and
                    // later loads wait for real renders.
                    useThumbnail = false;
                }
            }
            Point size = org.apache.poi.hslf.usermodel.SlideShow.a(document.pageSize);
            // Only one render runs at a time; a request made during a render is remembered and
            // served when that render ends.
            if (renderTask != null) {
                reloadPending = true;
            } else {
                reloadPending = false;
                renderTask = new PageRenderTask(PowerPointContext.get(), document, renderer, pageIndex, scale, this, null, 1);
                renderTask.start();
            }
            // The page size from the document, placed at the origin.
            return new Rect(0, 0, size.x, size.y);
        }

        @Override
        public final float getPageHeight() {
            return org.apache.poi.hslf.usermodel.SlideShow.a(document.pageSize).y;
        }

        @Override
        public final float getPageWidth() {
            return org.apache.poi.hslf.usermodel.SlideShow.a(document.pageSize).x;
        }

        /**
         * Returns early once the loader has been released. The tile is built before renderTask is
         * cleared, and a pending request starts its new render before the finished tile is set, so
         * the finished image shows while the newer one renders.
         */
        @Override
        public final synchronized void Finished() {
            if (renderTask == null) {
                return;
            }
            int pageIndex = renderTask.pageIndex;
            PageTile tile = new PageTile(renderTask.bitmap, renderTask.scale, true, pageIndex);
            renderTask = null;
            if (reloadPending) {
                loadPage(SlideViewV2.this.getZoomScale());
            }
            SlideViewV2.this.setPageTile(pageIndex, tile);
            if (callback != null) {
                callback.onRenderFinished();
            }
        }

        /**
         * A pending request is retried instead of reporting the error. Otherwise the error is
         * reported through the view's context, which must be a CallbacksActivity.
         */
        @Override
        public final synchronized void Error(Throwable e) {
            renderTask = null;
            if (reloadPending) {
                loadPage(SlideViewV2.this.getZoomScale());
                return;
            }
            CallbacksActivity context = (CallbacksActivity) SlideViewV2.this.getContext();
            ErrorReporter.report(context, e, null);
        }

        @Override
        public final synchronized void Canceled() {
            renderTask = null;
            if (reloadPending) {
                loadPage(SlideViewV2.this.getZoomScale());
            }
        }

        @Override
        public final void NotifyProgress(int progress) {
        }
    }

    // --- the slide's popups and text, as the editor's modes use them

    /** Shows the menu over the selected text (copy, look up). */
    public final void showSelectionPopup() {
        // Needs a viewer and a hit finder; the hit finder prepares the popup and supplies the
        // position it is shown at.
        if (viewer == null || viewer.shapeHitFinder == null) return;
        ShapeHitFinder mode = viewer.shapeHitFinder;
        com.fenlerel.edittext.popup.TextPopupMenu popup = mode.getPopupMenu();
        mode.preparePopupMenu(popup);
        Point at = mode.popupPosition();
        popup.show(this, at.x, at.y);
    }

    public final void hideSelectionPopup() {
        if (viewer != null && viewer.shapeHitFinder != null) viewer.shapeHitFinder.getPopupMenu().dismiss();
    }

    /** Closes the popups over the slide: the selection's menu and the pressed shape's mark. */
    public final void dismissPopups() {
        hideSelectionPopup();
        clearHighlight();
    }

    /** The shapes shown or hidden changed: the slide is drawn again. */
    public final void invalidateShapes() {
        reloadPage();
    }

    /** Gives a touch to the fast scrollers; true when one of them took it. */
    public final boolean handleScrollerTouch(MotionEvent event) {
        // Uses the same non-short-circuit | as onTouchEvent, so both scrollers see the event.
        return verticalScroller != null && horizontalScroller != null
                && (verticalScroller.onTouchEvent(event) | horizontalScroller.onTouchEvent(event));
    }

    /** A drag of text moves over the slide (or ended): the drop place is shown. */
    public final void handleTextDrag(DragEvent event, boolean ended) {
        updateDragState(event, !ended);
    }

    /** No shape is selected or marked any more. */
    public final void clearSelection() {
        clearHighlight();
        exitEditorAsync(true, false);
    }
}

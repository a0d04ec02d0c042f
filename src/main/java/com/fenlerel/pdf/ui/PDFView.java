/*
 * Draws a document's pages stacked top to bottom in a scrolled content area, and handles touch,
 * keys, search highlights, text selection and annotation editing on them. pageInfos holds each
 * page's size, a 612 × 792 placeholder until the page opens, and drives all layout arithmetic.
 * pages holds a VisiblePage per page: getVisiblePage makes one as a page nears the screen in
 * onDraw, and onDraw drops it once it is far away. An optional range limits the layout to some
 * pages, which the paged modes use. Annotation editing moves through EditorState values via
 * setEditorState; the listener may change the state in turn, which the editing methods check
 * before going on.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.ShapeAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.annotation.TextMarkupAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationResizeEditor;
import com.fenlerel.pdf.ui.annotation.editor.FormEditor;
import com.fenlerel.pdf.ui.annotation.editor.FreeTextEditor;
import com.fenlerel.pdf.ui.annotation.editor.ShapeCreateEditor;
import com.fenlerel.pdf.ui.annotation.editor.StampEditor;
import com.fenlerel.pdf.ui.cache.BitmapStore;
import com.fenlerel.pdf.ui.cache.ReservedBitmap;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.SelectionHandles;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a document one under the other, scrolled and scaled by touch. Each page on the
 * screen is a VisiblePage that opens, reads its text and renders its bitmap in the background.
 * A tap on an annotation or field asks the listener whether to edit it, a long press selects the
 * text there, and new annotations are placed through an editor on the view.
 */
public class PDFView extends BasePDFView
{
    /** What the view tells the fragment that holds it. */
    public interface Listener
    {
        void onPageRecycled(BasePDFView view, int page);

        void onModeChanged(BasePDFView view, int mode);

        /**
         * True means the listener took the tap; otherwise the view asks to edit the annotation
         * itself.
         */
        boolean onAnnotationClick(BasePDFView view, Annotation annotation);

        /**
         * True ends the long press there; otherwise the view goes on to select the word under it.
         */
        boolean onAnnotationLongClick(BasePDFView view, Annotation annotation);

        /**
         * Called on every change made through setEditorState. When a listener is set, an
         * EDITING_REQUESTED state is acted on only if the listener calls acceptEditRequest.
         */
        void onEditorStateChanged(EditorState oldState, EditorState newState);

        void onCurrentPageChanged(BasePDFView view, int page);

        void onPageShown(int page);

        void onPageLoadFailed(BasePDFView view, int page, Throwable error);

        void onPageChanged(BasePDFView view, int page);

        void onPageRendered(BasePDFView view, int page);

        void onSelectionChanged();

        boolean onDragEvent(DragEvent event, View anchor);

        void showSignatureDetails(int revision, byte[] dataHash);

        boolean onActionModeStarted();

        void onActionModeUpdated();

        void onActionModeFinished();

        void onTextInputRequested();

        boolean updatePopups();

        void onViewReset();
    }

    /** Page up and down, home and end, and tab from field to field. */
    public static class KeyHandler implements KeyEventCallback
    {
        private final PDFView view;

        public KeyHandler(PDFView view)
        {
            this.view = view;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    // Scrolls a screen less one page margin, so a margin-tall strip of the
                    // previous screen stays in view.
                    view.smoothScrollBy(view.getHeight() - view.getPageMargin());
                    return true;
                case KeyEvent.KEYCODE_PAGE_UP:
                    view.smoothScrollBy(-(view.getHeight() - view.getPageMargin()));
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Arrow keys move a tenth of the view's height.
                    view.smoothScrollBy(view.getHeight() / 10);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    view.smoothScrollBy(-view.getHeight() / 10);
                    return true;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    view.scrollToPage(0);
                    return true;
                case KeyEvent.KEYCODE_MOVE_END:
                    view.scrollToPage(view.getPageCount() - 1);
                    return true;
                case KeyEvent.KEYCODE_TAB:
                    // Shift+Tab goes to the previous field. False when no field was found, so the
                    // key passes on.
                    return view.focusNextField(!event.isShiftPressed());
                // Other keys aren't handled and are left to other handlers.
                default:
                    return false;
            }
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            // Key releases are never consumed.
            return false;
        }
    }

    public PDFDocument document;
    public Listener listener;
    /**
     * Page bitmaps keyed by page number, limited to a quarter of the heap the runtime allows.
     */
    public final BitmapStore bitmapStore;
    /** Pages draw inverted (night mode). */
    public boolean grayscale;
    /** The layout's scale during a pinch (1 otherwise): pages are drawn larger or smaller. */
    public float layoutScale = 1;
    public ContextMenuListener contextMenuListener;
    public JSEngine formEventHandler;

    /**
     * One slot per document page, null until getVisiblePage makes the page and again after onDraw
     * drops it.
     */
    protected final List<VisiblePage> pages = new ArrayList<VisiblePage>();
    /**
     * Page sizes in content units (page size times the page's user unit); the list is as long as
     * pages.
     */
    protected final List<PageInfo> pageInfos = new ArrayList<PageInfo>();
    /** Pages whose opening failed; they never become opened. */
    private final List<VisiblePage> failedPages = new ArrayList<VisiblePage>();
    /**
     * Pixels per content unit, kept between minScale and maxScale by setScale.
     */
    protected float scale = 1;
    protected final float minScale;
    protected final float maxScale;
    private ScaleMode scaleMode = ScaleMode.FIT_WIDTH;
    /**
     * A page asked for by scrollToPage before the view had a height; onSizeChanged scrolls to it.
     */
    private int pendingScrollPage = -1;
    private int rangeFirst;
    /**
     * -1 means no range, so all pages are laid out.
     */
    private int rangeCount = -1;
    /**
     * The page last reported to the listener, so the listener hears only of changes.
     */
    private int currentPage = -1;
    private boolean editingEnabled = true;
    private boolean annotationMode;
    private EditorState editorState = EditorState.CLOSED;
    /**
     * Filled by editAnnotation and read by acceptEditRequest, which may run later, from the
     * listener.
     */
    private final EditParams editParams = new EditParams();
    protected AnnotationEditor annotationEditor;
    private SelectionOverlay selectionOverlay;
    private GraphicsSelectionView graphicsSelectionView;
    private DefaultAnnotationProperties.AnnotPropsProvider annotPropsProvider;
    private DefaultAnnotationProperties annotProps;
    private String highlightedText;
    /**
     * An index over the matches of all made pages in page order, -1 for none; onDraw turns it into
     * an index within each page.
     */
    private int currentHighlight = -1;
    private final int primaryHighlightColor;
    private final int secondaryHighlightColor;
    private final Drawable pageBackground;
    private final Paint backgroundPaint = new Paint();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final RectF viewport = new RectF();
    /**
     * True during a pinch, while no new page bitmaps are requested.
     */
    private boolean scaling;
    private float scaleFocusX;
    private float scaleFocusY;
    private String pendingAuthor;
    private Class<? extends Annotation> creationClass;

    public PDFView(Context context)
    {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PDFView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // onDraw, where the pages are drawn, would otherwise be skipped: views that hold children,
        // as this one does through addView, don't draw by default.
        setWillNotDraw(false);
        setScroller(new Scroller(context));
        float dpi = context.getResources().getDisplayMetrics().densityDpi;
        // dpi / 72 is 100% zoom, since a point is 1/72 inch, so scales run from 10% to 1600%: at
        // 480 dpi, from about 0.67 to about 106.7.
        minScale = dpi / 72f / 10;
        maxScale = dpi / 72f * 16;
        bitmapStore = new BitmapStore(Runtime.getRuntime().maxMemory() / 4);
        primaryHighlightColor = context.getResources().getColor(R.color.pdf_view_highlight_primary);
        secondaryHighlightColor = context.getResources().getColor(R.color.pdf_view_highlight_secondary);
        pageBackground = context.getResources().getDrawable(R.drawable.pdf_page_background);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    // document and layout

    /** Shows the document (null: none); the pages open as they come into view. */
    public void setDocument(PDFDocument document)
    {
        // Any editor is closed, dropping its changes, and the selection is cleared before the
        // pages they refer to go away.
        closeAnnotationEditor(false);
        clearTextSelection();
        // Pending work of the old pages is cancelled while they can still be reached from the
        // list.
        for (VisiblePage page : pages)
            if (page != null)
                page.cancelRequests();
        pages.clear();
        failedPages.clear();
        pageInfos.clear();
        // Bitmaps are keyed by page number, so the old ones are dropped along with the pages.
        bitmapStore.clear();
        this.document = document;
        if (document != null)
        {
            // A placeholder size (612 × 792 points) until each page opens and onPageOpened sets
            // its real size.
            float defaultWidth = 612, defaultHeight = 792;
            for (int i = 0; i < document.pageCount(); i++)
            {
                pages.add(null);
                pageInfos.add(new PageInfo(defaultWidth, defaultHeight, 1));
            }
        }
        currentPage = -1;
        scrollTo(0, 0);
        requestLayout();
        invalidate();
    }

    @Override
    public PDFDocument getDocument()
    {
        return document;
    }

    @Override
    public int getPageCount()
    {
        return pages.size();
    }

    @Override
    public PageInfo getPageInfo(int pageIndex)
    {
        return pageIndex >= 0 && pageIndex < pageInfos.size() ? pageInfos.get(pageIndex) : null;
    }

    @Override
    public float getPageWidth(int pageIndex)
    {
        PageInfo info = getPageInfo(pageIndex);
        return info == null ? 0 : info.getWidth();
    }

    @Override
    public float getPageHeight(int pageIndex)
    {
        PageInfo info = getPageInfo(pageIndex);
        return info == null ? 0 : info.getHeight();
    }

    @Override
    public float getPageScale(int pageIndex)
    {
        PageInfo info = getPageInfo(pageIndex);
        return info == null ? scale : scale * info.getBaseZoom();
    }

    /** Pixels per content unit of the page at the current scale. */
    public float getPageZoom(int pageIndex)
    {
        return getPageScale(pageIndex);
    }

    /** The top of the page in the scrolled content, at the current scale. */
    public int getPageTop(int pageIndex)
    {
        // Sums the rounded page heights and margins of earlier pages in the range. With margin 10
        // and scale 2, 792-tall pages start at 10, 1604 and 3198. An index past the range end
        // gives the bottom of the last page plus its margin, which getContentHeight uses.
        int top = getPageMargin();
        for (int i = rangeStart(); i < pageIndex && i < rangeEnd(); i++)
            top += (int) (pageInfos.get(i).getHeight() * scale + 0.5f) + getPageMargin();
        return top;
    }

    public int getPageTop(VisiblePage page)
    {
        return getPageTop(page.pageNumber);
    }

    public int getPageLeft(VisiblePage page)
    {
        return getPageLeft(page.pageNumber);
    }

    public int getPageLeft(int pageIndex)
    {
        int width = (int) (getPageWidth(pageIndex) * scale + 0.5f);
        // Centred in the content width, but never closer than one margin to the left edge.
        return Math.max(getPageMargin(), (getContentWidth() - width) / 2);
    }

    /** The width of the scrolled content: the widest page and its margins, or the view. */
    protected int getContentWidth()
    {
        float widest = 0;
        for (int i = rangeStart(); i < rangeEnd(); i++)
            widest = Math.max(widest, pageInfos.get(i).getWidth());
        // The view's width when every page fits in it, so the pages are centred in the view.
        return Math.max(getWidth(), (int) (widest * scale + 0.5f) + 2 * getPageMargin());
    }

    protected int getContentHeight()
    {
        // The top of a page one past the range, i.e. every page of the range with its margins.
        return getPageTop(rangeEnd());
    }

    /** Shows count pages from first on (the paged modes); all pages without a range. */
    public void setPageRange(int first, int count)
    {
        rangeFirst = first;
        rangeCount = count;
    }

    protected final int rangeStart()
    {
        // Both ends are clamped to the page count, so a range set before the document loads, or
        // past its end, gives an empty or shorter range.
        return Math.min(rangeFirst, pageInfos.size());
    }

    protected final int rangeEnd()
    {
        return rangeCount < 0 ? pageInfos.size() : Math.min(pageInfos.size(), rangeFirst + rangeCount);
    }

    @Override
    public float getScale()
    {
        return scale;
    }

    public float getMinScale()
    {
        return minScale;
    }

    public float getMaxScale()
    {
        return maxScale;
    }

    /** Scales the pages, keeping what the view's top left showed where it is. */
    public void setScale(float newScale)
    {
        setScale(newScale, 0, 0);
    }

    protected void setScale(float newScale, float focusX, float focusY)
    {
        // Clamped first; an unchanged scale returns without any notification.
        newScale = Math.max(minScale, Math.min(maxScale, newScale));
        if (newScale == scale)
            return;
        int page = rangeStart();
        // the page under the focus: a page below, or beside (the two-page view) only when the focus is past its left
        while (page + 1 < rangeEnd() && getPageTop(page + 1) <= getScrollY() + focusY && (getPageLeft(page + 1) <= getScrollX() + focusX
                || getPageTop(page + 1) >= getPageTop(page) + (int) (pageInfos.get(page).getHeight() * scale + 0.5f)))
            page++;
        // The focus point in content units of the page under it, at the old scale; afterwards the
        // scroll is set so the same point lies under the focus again. E.g. margin 10, scroll 1604,
        // focus at the top and scale going from 2 to 1: page 1 now starts at 812, so the view
        // scrolls to 812.
        float contentX = (getScrollX() + focusX - getPageLeft(page)) / scale;
        float contentY = (getScrollY() + focusY - getPageTop(page)) / scale;
        scale = newScale;
        scrollTo((int) (getPageLeft(page) + contentX * scale - focusX), (int) (getPageTop(page) + contentY * scale - focusY));
        // At the new scale the content can be too small for the computed scroll position.
        clampScroll();
        updateEditorPosition();
        if (selectionOverlay != null)
            selectionOverlay.requestLayout();
        invalidate();
        notifyScaleChanged();
    }

    @Override
    public void setScaleValue(float scale)
    {
        setScale(scale);
    }

    @Override
    public void setScaleMode(ScaleMode scaleMode)
    {
        this.scaleMode = scaleMode;
        fitToMode();
    }

    /** The scale at which the page fills the view's width. */
    public float getFitWidthScale(int pageIndex)
    {
        PageInfo info = getPageInfo(pageIndex);
        // The view's width less a margin on each side, over the page's width: 1080 pixels and
        // 12-pixel margins give 1056 / 612, about 1.73, for a 612-wide page. With no size yet, the
        // scale stays as it is.
        int width = getPageSizeProvider().getWidth(this) - 2 * getPageMargin();
        return info == null || width <= 0 ? scale : width / info.getWidth();
    }

    protected void fitToMode()
    {
        // Nothing to fit before the first layout or without pages; KEEP_SIZE and any other mode
        // leave the scale as it is.
        if (getWidth() == 0 || pageInfos.isEmpty())
            return;
        int page = Math.max(0, getCurrentPage());
        if (scaleMode == ScaleMode.FIT_WIDTH)
            setScale(getFitWidthScale(page));
        else if (scaleMode == ScaleMode.FIT_INSIDE)
        {
            PageInfo info = getPageInfo(page);
            float height = getPageSizeProvider().getHeight(this) - 2 * getPageMargin();
            // The smaller of the width and height fits, so the whole page shows.
            setScale(Math.min(getFitWidthScale(page), height / info.getHeight()));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first size (old width 0) is always fitted, even in KEEP_SIZE; later sizes keep the
        // scale only in KEEP_SIZE.
        if (oldw == 0 || scaleMode != ScaleMode.KEEP_SIZE)
            fitToMode();
        // A scroll asked for before the view had a height is done now.
        if (pendingScrollPage >= 0)
        {
            int page = pendingScrollPage;
            pendingScrollPage = -1;
            scrollToPage(page);
        }
        clampScroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes whatever size it is given; children measure at most that size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (annotationEditor != null)
            annotationEditor.layout(getScrollX(), getScrollY(), getScrollX() + r - l, getScrollY() + b - t);
        if (selectionOverlay != null && selectionOverlay.page != null)
        {
            VisiblePage page = selectionOverlay.page;
            int x = page.getOffsetX(), y = page.getOffsetY();
            // The overlay covers its page exactly.
            selectionOverlay.layout(x, y, x + page.getWidthPx(), y + page.getHeightPx());
        }
    }

    protected void clampScroll()
    {
        // Keeps the scroll between 0 and the content size less the view size in each direction.
        int maxX = Math.max(0, getContentWidth() - getWidth());
        int maxY = Math.max(0, getContentHeight() - getHeight());
        int x = Math.max(0, Math.min(getScrollX(), maxX));
        int y = Math.max(0, Math.min(getScrollY(), maxY));
        if (x != getScrollX() || y != getScrollY())
            scrollTo(x, y);
    }

    @Override
    public void refreshPages()
    {
        // Recycling makes requestRender ask each page for a new bitmap on the next draw.
        for (VisiblePage page : pages)
            if (page != null)
                page.recycle();
        invalidate();
    }

    /** The page's annotations changed: it renders again and the listener is told. */
    public void reloadPage(int pageIndex)
    {
        VisiblePage page = getVisiblePage(pageIndex);
        if (page != null)
            page.recycle();
        if (listener != null)
            listener.onPageChanged(this, pageIndex);
        invalidate();
    }

    /** The page's VisiblePage; made (and opened) when it was not yet. */
    public VisiblePage getVisiblePage(int pageIndex)
    {
        // Null outside the document's pages or without a document.
        if (pageIndex < 0 || pageIndex >= pages.size() || document == null)
            return null;
        VisiblePage page = pages.get(pageIndex);
        if (page == null)
        {
            page = new VisiblePage(this, pageIndex);
            pages.set(pageIndex, page);
            // Opening runs in the background and reports back through onPageOpened.
            page.open();
        }
        return page;
    }

    /** The page under a point of the view, or null. */
    public VisiblePage findPageAt(int x, int y)
    {
        // The point is converted to content coordinates. The scan stops once page tops pass it,
        // since pages lower down can't contain it.
        int contentY = y + getScrollY();
        int contentX = x + getScrollX();
        for (int i = rangeStart(); i < rangeEnd(); i++)
        {
            int top = getPageTop(i);
            int bottom = top + (int) (pageInfos.get(i).getHeight() * scale + 0.5f);
            int left = getPageLeft(i);
            int right = left + (int) (pageInfos.get(i).getWidth() * scale + 0.5f);
            if (contentY >= top && contentY < bottom && contentX >= left && contentX < right)
                return getVisiblePage(i);
            if (top > contentY)
                break;
        }
        return null;
    }

    // pages' callbacks

    public void onPageOpened(VisiblePage page, Throwable error)
    {
        if (error != null)
        {
            // Kept so selectAnnotation stops waiting for a page that will never open.
            failedPages.add(page);
            if (listener != null)
                listener.onPageLoadFailed(this, page.pageNumber, error);
            return;
        }
        PageInfo old = pageInfos.get(page.pageNumber);
        // The real size in content units: a 612 × 792 page with user unit 2 takes 1224 × 1584.
        PageInfo info = new PageInfo(page.pageWidth * page.userUnit, page.pageHeight * page.userUnit, page.userUnit);
        pageInfos.set(page.pageNumber, info);
        // Only a size change moves the layout; a page whose size matches the placeholder leaves
        // everything in place.
        if (old.getWidth() != info.getWidth() || old.getHeight() != info.getHeight())
        {
            // Taken before any rescale, as the page the user is looking at.
            int keepPage = getCurrentPage();
            // Page 0 sets the fitted scale once its real size is known.
            if (page.pageNumber == 0 && getWidth() > 0 && scaleMode != ScaleMode.KEEP_SIZE)
                fitToMode();
            // A page above the current one changing size moves every page below it, so the view
            // scrolls back to the page that was current.
            if (page.pageNumber < keepPage)
                scrollToPage(keepPage);
            clampScroll();
        }
        invalidate();
    }

    public void onTextLoaded(VisiblePage page)
    {
        // Pages whose text arrives after setHighlightedText find their matches here.
        if (highlightedText != null)
            page.findMatches(highlightedText);
        invalidate();
    }

    public void onPageLoaded(VisiblePage page, Throwable error)
    {
        if (error != null && listener != null)
            listener.onPageLoadFailed(this, page.pageNumber, error);
        else if (listener != null)
            listener.onPageRendered(this, page.pageNumber);
        invalidate();
    }

    public ReservedBitmap<Integer> reserveBitmap(int width, int height)
    {
        // Reserved under key -1; releaseReservation files the bitmap under its page number.
        return bitmapStore.reserve(-1, width, height);
    }

    public void releaseReservation(int pageNumber, boolean success, ReservedBitmap<Integer> reservation, boolean used)
    {
        if (success && used && reservation.bitmap != null)
            bitmapStore.put(pageNumber, reservation.bitmap, true);
    }

    public int getPrimaryHighlightColor()
    {
        return primaryHighlightColor;
    }

    public int getSecondaryHighlightColor()
    {
        return secondaryHighlightColor;
    }

    public void drawPageBackground(VisiblePage page, Canvas canvas, boolean grayscale)
    {
        pageBackground.setBounds(0, 0, page.getWidthPx(), page.getHeightPx());
        // The filter is set on every call, since one drawable serves all pages and night mode can
        // change.
        pageBackground.setColorFilter(grayscale ? VisiblePage.grayscaleFilter : null);
        pageBackground.draw(canvas);
    }

    // drawing

    /** The largest side of a page bitmap: bigger pages render smaller and are drawn stretched. */
    private static final int MAX_BITMAP_SIDE = 2048;

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Dark grey behind the pages in night mode, light grey otherwise, filling the visible part
        // of the content.
        backgroundPaint.setColor(grayscale ? Color.rgb(0x30, 0x30, 0x30) : Color.rgb(0xe0, 0xe0, 0xe0));
        canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight(), backgroundPaint);
        if (document == null)
            return;
        int top = getScrollY(), bottom = top + getHeight();
        // Reduced below by each earlier page's match count, so each page gets an index into its
        // own matches; the index falls outside a page's range when the current match is on another
        // page.
        int highlightIndex = currentHighlight;
        for (int i = rangeStart(); i < rangeEnd(); i++)
        {
            int pageTop = getPageTop(i);
            int pageBottom = pageTop + (int) (pageInfos.get(i).getHeight() * scale + 0.5f);
            VisiblePage page = pages.get(i);
            // Pages more than a view height away are neither drawn nor made. With height 1000 and
            // scroll 5000, pages ending above 4000 or starting below 7000 are skipped. Those
            // ending above 2000 or starting below 9000 are dropped: requests cancelled, bitmap
            // released, slot emptied. Pages in the band between one and three heights keep their
            // VisiblePage.
            if (pageBottom < top - getHeight() || pageTop > bottom + getHeight())
            {
                if (page != null && (pageBottom < top - 3 * getHeight() || pageTop > bottom + 3 * getHeight()))
                {
                    page.cancelRequests();
                    bitmapStore.release(i);
                    pages.set(i, null);
                    failedPages.remove(page);
                }
                highlightIndex -= page != null ? page.matchOffsets.size() : 0;
                continue;
            }
            // Pages within one height of the screen are made and rendered ahead, but drawn only
            // once they are on screen.
            page = getVisiblePage(i);
            if (page.opened)
                requestRender(page);
            if (pageBottom >= top && pageTop <= bottom)
            {
                canvas.save();
                canvas.translate(page.getOffsetX(), page.getOffsetY());
                // The visible area in the page's own pixel coordinates, so the page draws only
                // what shows.
                viewport.set(getScrollX() - page.getOffsetX(), top - page.getOffsetY(), getScrollX() - page.getOffsetX() + getWidth(),
                        bottom - page.getOffsetY());
                page.draw(canvas, highlightIndex, viewport, false);
                canvas.restore();
            }
            highlightIndex -= page.matchOffsets.size();
        }
    }

    private void requestRender(VisiblePage page)
    {
        // A page that is still rendering is left alone.
        if (page.isLoading())
            return;
        int w = page.getWidthPx(), h = page.getHeightPx();
        if (w <= 0 || h <= 0)
            return;
        // Keeps the larger side within MAX_BITMAP_SIDE: a 1000 × 4096 page shrinks by half to 500
        // × 2048, while pages within 2048 on both sides render at full size.
        float shrink = Math.min(1f, (float) MAX_BITMAP_SIDE / Math.max(w, h));
        int bw = Math.max(1, (int) (w * shrink)), bh = Math.max(1, (int) (h * shrink));
        Bitmap current = page.fullBitmap;
        // The bitmap already has this size and hasn't been recycled, so nothing is rendered again.
        if (current != null && !page.recycled && current.getWidth() == bw && current.getHeight() == bh)
            return;
        // During a pinch the old bitmap is drawn scaled; onScaleEnd invalidates, and the next draw
        // renders at the final size.
        if (scaling)
            return;
        page.requestLoad(0, 0, bw, bh, bw, bh, VisiblePage.PageLayer.Both);
    }

    @Override
    public void setNightMode(boolean nightMode)
    {
        if (grayscale != nightMode)
        {
            grayscale = nightMode;
            invalidate();
        }
    }

    @Override
    public boolean isNightMode()
    {
        return grayscale;
    }

    // scrolling and pages

    public void smoothScrollBy(int dy)
    {
        // The distance is clamped so the scroll stays between 0 and the content height less the
        // view height: at scroll 100, a dy of -500 becomes -100.
        getScroller().startScroll(getScrollX(), getScrollY(), 0,
                Math.max(-getScrollY(), Math.min(dy, getContentHeight() - getHeight() - getScrollY())));
        postInvalidateOnAnimation();
    }

    @Override
    public void scrollToPage(int index)
    {
        if (index < 0 || index >= pageInfos.size())
            return;
        // Before the view has a height the page is kept, and onSizeChanged scrolls to it.
        if (getHeight() == 0)
        {
            pendingScrollPage = index;
            return;
        }
        // A running fling would otherwise carry on from the new position.
        getScroller().forceFinished(true);
        // Lines the page's top margin up with the view's top, so page 0 scrolls to 0.
        scrollTo(getScrollX(), getPageTop(index) - getPageMargin());
        clampScroll();
        invalidate();
        // Called directly, as scrollTo to the position the view already has doesn't trigger
        // onScrollChanged.
        updateCurrentPage();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        updateCurrentPage();
        // Children sit in content coordinates relative to the scroll, so they need a new layout
        // after each scroll.
        if (annotationEditor != null || selectionOverlay != null)
            requestLayout();
    }

    private void updateCurrentPage()
    {
        int page = getCurrentPage();
        if (page != currentPage && page >= 0)
        {
            currentPage = page;
            if (listener != null)
            {
                listener.onCurrentPageChanged(this, page);
                listener.onPageShown(page);
            }
        }
    }

    /** The page that takes up most of the view's middle. */
    public int getCurrentPage()
    {
        // An empty range reports its start.
        if (rangeEnd() <= rangeStart())
            return rangeStart();
        // The reference line lies a third of the way down the view, and the first page whose
        // bottom margin ends below it is current. At scale 1 with margin 10, 792-tall pages,
        // scroll 900 and a 900-pixel view, the line is at 1200. Page 0 ends at 812 and page 1 at
        // 1614, so page 1 is current.
        int middle = getScrollY() + getHeight() / 3;
        for (int i = rangeStart(); i < rangeEnd(); i++)
        {
            int bottom = getPageTop(i) + (int) (pageInfos.get(i).getHeight() * scale + 0.5f) + getPageMargin();
            if (middle < bottom)
                return i;
        }
        // A line past all pages gives the last page of the range.
        return rangeEnd() - 1;
    }

    public int getCurrentPageIndex()
    {
        return getCurrentPage();
    }

    @Override
    public int getCurrentPageNumber()
    {
        return getCurrentPage();
    }

    @Override
    public int getCurrentlyVisiblePage()
    {
        return getCurrentPage();
    }

    @Override
    public int getVisiblePageIndex()
    {
        return getFirstVisiblePage();
    }

    @Override
    public int getFirstVisiblePage()
    {
        // The first page whose bottom edge is at or below the view's top; with none, the last page
        // of the range.
        int top = getScrollY();
        for (int i = rangeStart(); i < rangeEnd(); i++)
            if (getPageTop(i) + pageInfos.get(i).getHeight() * scale >= top)
                return i;
        return Math.max(rangeStart(), rangeEnd() - 1);
    }

    @Override
    public int getVisiblePageCount()
    {
        // Counts pages from the first visible one while their tops lie above the view's bottom.
        int bottom = getScrollY() + getHeight();
        int first = getFirstVisiblePage(), count = 0;
        for (int i = first; i < rangeEnd() && getPageTop(i) < bottom; i++)
            count++;
        return count;
    }

    @Override
    public void goToDestination(PDFDestination destination)
    {
        // A destination on a page outside the document does nothing.
        int page = destination.getPage();
        PageInfo info = getPageInfo(page);
        if (info == null)
            return;
        // A zoom of 1 is 100%, turned into pixels per point through dpi / 72, as for minScale.
        if (destination.hasZoom() && destination.getZoom() > 0)
            setScale(destination.getZoom() * getResources().getDisplayMetrics().densityDpi / 72f);
        int y = getPageTop(page);
        // PDF measures the top from the page's bottom, so the distance down from the page top is
        // height less top, in page units, times user unit and scale. A 792-tall page, top 700,
        // user unit 1 and scale 2 give 184 pixels below the page's top.
        if (destination.hasTop())
            y += (int) ((info.getHeight() / info.getUserUnit() - destination.getTop()) * info.getUserUnit() * scale);
        // Without a left, the horizontal scroll stays as it is.
        int x = getScrollX();
        if (destination.hasLeft())
            x = getPageLeft(page) + (int) (destination.getLeft() * info.getUserUnit() * scale);
        scrollTo(x, y);
        clampScroll();
        invalidate();
    }

    // touch

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Stops a fling on touch. Returning true makes the detector pass on the gesture's
            // later events.
            getScroller().forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            scrollBy((int) distanceX, (int) distanceY);
            clampScroll();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Velocities are negated because the scroll position moves opposite to the finger; the
            // bounds match clampScroll.
            getScroller().fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY, 0,
                    Math.max(0, getContentWidth() - getWidth()), 0, Math.max(0, getContentHeight() - getHeight()));
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            onTap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            int page = getCurrentPage();
            float fit = getFitWidthScale(page);
            // Toggles between fit width and twice that, around the tap: below 1.5 × fit the view
            // zooms to 2 × fit, otherwise it goes back to fit. With fit 1.7: 1.7 → 3.4 → 1.7.
            setScale(scale < fit * 1.5f ? fit * 2 : fit, e.getX(), e.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            onLongTap(e.getX(), e.getY());
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Stops requestRender from asking for bitmaps at each step of the pinch.
            scaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            scaleFocusX = detector.getFocusX();
            scaleFocusY = detector.getFocusY();
            // Scaled by this step's factor around the fingers' focus, so the content under the
            // fingers stays put.
            setScale(scale * detector.getScaleFactor(), scaleFocusX, scaleFocusY);
            if (zoomListener != null)
                zoomListener.onZoomChanged();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            scaling = false;
            // The next draw requests bitmaps at the final scale.
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        scaleDetector.onTouchEvent(event);
        // Scroll, fling and tap detection pause while a pinch runs, so a pinch doesn't also scroll
        // the view.
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        // Every event is consumed, so the detectors see each gesture from its first touch.
        return true;
    }

    /** A point of the view in the page's content space. */
    private PDFPoint toContent(VisiblePage page, float x, float y)
    {
        PDFPoint p = new PDFPoint(x, y);
        // Null when the page can't convert the point.
        return page.convertToContent(p) ? p : null;
    }

    /** The annotation at a point of the view (the topmost), or null. */
    public Annotation findAnnotationAt(VisiblePage page, float x, float y)
    {
        PDFPoint p = toContent(page, x, y);
        if (p == null)
            return null;
        // Goes from the last annotation back, so the one listed last wins where several overlap.
        // Only visible markup annotations and widgets count.
        for (int i = page.pdfPage.getAnnotationsCount() - 1; i >= 0; i--)
        {
            Annotation a = page.pdfPage.getAnnotation(i);
            if (!a.isVisible() || !(a instanceof MarkupAnnotation || a instanceof WidgetAnnotation))
                continue;
            PDFRect r = new PDFRect();
            page.pdfPage.getAnnotationRect(a, r);
            // The rect's sides are sorted, as left/right and top/bottom may come in either order;
            // points on an edge count as inside.
            float l = Math.min(r.left(), r.right()), rt = Math.max(r.left(), r.right());
            float b = Math.min(r.top(), r.bottom()), t = Math.max(r.top(), r.bottom());
            if (p.x >= l && p.x <= rt && p.y >= b && p.y <= t)
                return a;
        }
        return null;
    }

    private void onTap(float x, float y)
    {
        // With a text selection open, a tap only clears it.
        if (selectionOverlay != null)
        {
            clearTextSelection();
            return;
        }
        // While the view waits to place a new annotation, the tap goes to the view's click
        // handling.
        if (editorState == EditorState.CREATING_ANNOTATION)
        {
            performClick();
            return;
        }
        VisiblePage page = findPageAt((int) x, (int) y);
        // Pages not yet opened have no annotations to hit.
        Annotation annotation = page == null || !page.opened ? null : findAnnotationAt(page, x, y);
        if (annotationEditor != null && annotationEditor.getAnnotation() != null)
        {
            // A tap on the annotation being edited keeps its editor open. A tap elsewhere closes
            // it, keeping its changes, and only a tap on another annotation goes on to open that
            // one.
            if (annotation != null && annotation.getId().equals(annotationEditor.getAnnotation().getId()))
                return;
            closeAnnotationEditor(true);
            if (annotation == null)
                return;
        }
        // With editing off, taps on annotations fall through to a plain click.
        if (annotation != null && editingEnabled)
        {
            if (listener == null || !listener.onAnnotationClick(this, annotation))
                editAnnotation(page, annotation, true);
            return;
        }
        performClick();
    }

    private void onLongTap(float x, float y)
    {
        VisiblePage page = findPageAt((int) x, (int) y);
        if (page == null || !page.opened)
            return;
        Annotation annotation = findAnnotationAt(page, x, y);
        // The listener may take a long press on an annotation; otherwise any editor is closed,
        // keeping its changes.
        if (annotation != null && listener != null && listener.onAnnotationLongClick(this, annotation))
            return;
        closeAnnotationEditor(true);
        PDFPoint p = toContent(page, x, y);
        // Word selection needs the page's text to be loaded. With no word there, the context menu
        // for an empty spot opens at the press.
        if (p != null && page.pageText != null && selectWordAt(page, p))
            return;
        if (contextMenuListener != null)
            contextMenuListener.onShowContextMenu(ContextMenuType.LONG_PRESS_ON_EMPTY, true, new Point((int) x, (int) y));
    }

    private boolean selectWordAt(VisiblePage page, PDFPoint p)
    {
        SelectionHandles handles = new SelectionHandles(page.pageText);
        // False when the handles find no text at the point.
        if (!handles.hitTest(p.x, p.y))
            return false;
        showSelection(page, handles);
        return true;
    }

    private void showSelection(VisiblePage page, SelectionHandles handles)
    {
        // Any earlier selection is removed first, so at most one overlay exists.
        clearTextSelection();
        SelectionOverlay overlay = new SelectionOverlay(getContext());
        overlay.page = page;
        overlay.selection = handles;
        overlay.cursors = new SelectionCursors(handles);
        overlay.cursors.setSelectionListener(overlay);
        addView(overlay);
        overlay.cursors.attach(overlay);
        selectionOverlay = overlay;
        requestLayout();
        invalidate();
        // Posted so the menu shows after the overlay has been laid out; the check skips it if the
        // selection was cleared in the meantime.
        overlay.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (selectionOverlay != null)
                    selectionOverlay.showSelectionMenu();
            }
        });
        if (listener != null)
            listener.onSelectionChanged();
    }

    @Override
    public void selectText(int from, int to, int pageIndex, boolean showMenu)
    {
        VisiblePage page = getVisiblePage(pageIndex);
        if (page == null || page.pageText == null)
            return;
        SelectionHandles handles = new SelectionHandles(page.pageText);
        handles.select(from, to);
        showSelection(page, handles);
    }

    public void clearTextSelection()
    {
        if (selectionOverlay != null)
        {
            SelectionOverlay overlay = selectionOverlay;
            // The field is emptied before the teardown, so a nested call finds nothing left to
            // clear.
            selectionOverlay = null;
            overlay.cursors.detach(overlay);
            overlay.hideSelectionMenu();
            removeView(overlay);
            // The page text's cursor goes back to 0 without extending a selection.
            overlay.page.pageText.setCursor(0, false);
            if (contextMenuListener != null)
                contextMenuListener.onShowContextMenu(ContextMenuType.SELECTION, false, null);
            invalidate();
            if (listener != null)
                listener.onSelectionChanged();
        }
        // The graphics selection is dropped whether or not a text selection existed.
        graphicsSelectionView = null;
    }

    @Override
    public void clearSelection()
    {
        clearTextSelection();
    }

    @Override
    public void resetSelection()
    {
        clearTextSelection();
    }

    @Override
    public SelectionHandles getSelection()
    {
        return selectionOverlay != null ? selectionOverlay.selection : null;
    }

    @Override
    public SelectionOverlay getTextSelectionView()
    {
        return selectionOverlay;
    }

    public GraphicsSelectionView getGraphicsSelectionView()
    {
        return graphicsSelectionView;
    }

    @Override
    public int getSelectionViewPage()
    {
        return selectionOverlay != null ? selectionOverlay.page.pageNumber : -1;
    }

    @Override
    public void scrollToSelectionEnd(int bottomMargin)
    {
        if (selectionOverlay == null)
            return;
        // The end point is relative to the overlay, so adding the overlay's top gives its content
        // position. The view scrolls down only when that point lies under the bottom margin.
        int y = selectionOverlay.getTop() + selectionOverlay.selection.endPoint1.y;
        if (y > getScrollY() + getHeight() - bottomMargin)
            scrollTo(getScrollX(), y - getHeight() + bottomMargin);
    }

    @Override
    public String getPageText(int pageIndex)
    {
        VisiblePage page = getVisiblePage(pageIndex);
        // Makes the page if needed; null until its text has loaded.
        return page == null || page.pageText == null ? null : page.pageText.extractText(0, page.pageText.length(), null);
    }

    // search

    @Override
    public void setHighlightedText(String text)
    {
        highlightedText = text;
        // The current match is reset. Pages without text yet find their matches later, in
        // onTextLoaded.
        currentHighlight = -1;
        for (VisiblePage page : pages)
            if (page != null && page.pageText != null)
                page.findMatches(text);
        invalidate();
    }

    @Override
    public String getHighlightedText()
    {
        return highlightedText;
    }

    @Override
    public int getHighlightsCount()
    {
        int count = 0;
        // Only pages that exist are counted, so the total grows as pages come into view.
        for (VisiblePage page : pages)
            if (page != null)
                count += page.matchOffsets.size();
        return count;
    }

    @Override
    public int getPageHighlightCount(int page)
    {
        VisiblePage p = page >= 0 && page < pages.size() ? pages.get(page) : null;
        return p == null ? 0 : p.matchOffsets.size();
    }

    @Override
    public void setCurrentHighlight(int index)
    {
        currentHighlight = index;
        invalidate();
    }

    @Override
    public int getCurrentHighlight()
    {
        return currentHighlight;
    }

    @Override
    public int getPageOffsetInHighlights(int pageIndex)
    {
        // Sums the matches on earlier pages to get the page's first global index. With 3, 0 and 2
        // matches on pages 0 to 2, page 2 starts at 3, so its second match is 4.
        int offset = 0;
        for (int i = 0; i < pageIndex && i < pages.size(); i++)
            offset += getPageHighlightCount(i);
        return offset;
    }

    /** Marks the match at the offset of the page's text and scrolls it into view. */
    public void showMatch(int pageIndex, int offset)
    {
        VisiblePage page = getVisiblePage(pageIndex);
        if (page == null)
            return;
        // -1 when the offset isn't among the page's matches yet, for instance when its text isn't
        // loaded; the page's first match is then marked.
        int index = page.matchOffsets.indexOf(offset);
        currentHighlight = getPageOffsetInHighlights(pageIndex) + Math.max(0, index);
        scrollToPage(pageIndex);
        if (page.pageText != null && page.opened)
        {
            // Selects one character at the match to get its quadrilateral, then puts the cursor
            // back.
            page.pageText.setCursor(offset, false);
            page.pageText.setCursor(offset + 1, true);
            if (page.pageText.quadrilaterals() > 0)
            {
                PDFPoint p = new PDFPoint(page.pageText.getQuadrilateral(0).x1, page.pageText.getQuadrilateral(0).y1);
                if (page.convertToPage(p))
                {
                    // p.y is taken as a view position, so adding the scroll gives its content y. A
                    // match in the lower third of the view is brought up to a third of the height.
                    int y = (int) p.y + getScrollY();
                    if (y > getScrollY() + getHeight() * 2 / 3)
                        scrollTo(getScrollX(), y - getHeight() / 3);
                    clampScroll();
                }
            }
            page.pageText.setCursor(0, false);
        }
        invalidate();
    }

    // annotations and fields

    @Override
    public boolean isEditable()
    {
        // Also false without a document or for a read-only document.
        return editingEnabled && document != null && !document.isReadOnly();
    }

    @Override
    public void setEditingEnabled(boolean enabled)
    {
        editingEnabled = enabled;
    }

    @Override
    public void setAnnotationMode(boolean annotationMode)
    {
        this.annotationMode = annotationMode;
    }

    @Override
    public EditorState getEditorState()
    {
        return editorState;
    }

    @Override
    public void setEditorState(EditorState state)
    {
        // Setting the current state again tells nobody.
        if (state == editorState)
            return;
        EditorState old = editorState;
        editorState = state;
        // The listener runs inside this call and may set another state, so callers read
        // editorState again afterwards.
        if (listener != null)
            listener.onEditorStateChanged(old, state);
    }

    @Override
    public EditParams getRequestedEditParams()
    {
        return editParams;
    }

    @Override
    public AnnotationEditor getAnnotationEditor()
    {
        return annotationEditor;
    }

    @Override
    public boolean hasAnnotationEditor()
    {
        return annotationEditor != null;
    }

    public boolean isEditingAnnotation()
    {
        return annotationEditor != null && annotationEditor.getAnnotation() != null;
    }

    @Override
    public DefaultAnnotationProperties getAnnotProps()
    {
        // A provider, when set, wins. Otherwise the view keeps its own properties, made with the
        // built-in defaults on first use.
        if (annotPropsProvider != null)
            return annotPropsProvider.getAnnotProps();
        if (annotProps == null)
            annotProps = new DefaultAnnotationProperties(getResources());
        return annotProps;
    }

    @Override
    public void setAnnotPropsProvider(DefaultAnnotationProperties.AnnotPropsProvider annotPropsProvider)
    {
        this.annotPropsProvider = annotPropsProvider;
    }

    @Override
    public void setJsEngine(JSEngine engine)
    {
        formEventHandler = engine;
    }

    /** The editor for an annotation of the class. */
    protected AnnotationEditor createEditor(Class<? extends Annotation> type)
    {
        // Chosen by class, widgets first; any class not listed here gets the base editor.
        if (WidgetAnnotation.class.isAssignableFrom(type))
            return new FormEditor(this);
        if (FreeTextAnnotation.class.isAssignableFrom(type))
            return new FreeTextEditor(this);
        if (StampAnnotation.class.isAssignableFrom(type))
            return new StampEditor(this);
        if (InkAnnotation.class.isAssignableFrom(type))
            return new AnnotationResizeEditor(this);
        return new AnnotationEditor(this);
    }

    private void setEditor(AnnotationEditor editor)
    {
        // The old editor is removed as a child, so at most one editor view exists.
        if (annotationEditor != null)
            removeView(annotationEditor);
        annotationEditor = editor;
        if (editor != null)
        {
            addView(editor);
            requestLayout();
        }
    }

    /** Asks to edit the annotation on its page (the listener is told EDITING_REQUESTED). */
    public void editAnnotation(Annotation annotation, boolean editable)
    {
        VisiblePage page = getVisiblePage(annotation.getPage());
        if (page != null)
            editAnnotation(page, annotation, editable);
    }

    @Override
    public void editAnnotation(VisiblePage page, Annotation annotation, boolean editable)
    {
        // An open editor is closed first, keeping its changes.
        if (annotationEditor != null)
            closeAnnotationEditor(true);
        editParams.page = page;
        editParams.annotation = annotation;
        // Read-only when asked for, when editing is off, or when the document can't be edited.
        editParams.readOnly = !editable || !isEditable();
        // Reset without telling anyone, so the next call is not a no-op and the listener hears of
        // the new request even when one is already pending.
        if (editorState == EditorState.EDITING_REQUESTED)
            editorState = EditorState.CLOSED;
        setEditorState(EditorState.EDITING_REQUESTED);
        // Without a listener the view accepts its own request; with one, the listener decides by
        // calling acceptEditRequest.
        if (editorState == EditorState.EDITING_REQUESTED && listener == null)
            acceptEditRequest(editParams.readOnly);
    }

    /** Opens the editor of the requested annotation; readOnly only shows it. */
    public void acceptEditRequest(boolean readOnly)
    {
        // Only a pending request is accepted; a second call does nothing.
        if (editorState != EditorState.EDITING_REQUESTED || editParams.annotation == null)
            return;
        Annotation annotation = editParams.annotation;
        VisiblePage page = editParams.page;
        // Form fields have no read-only editor here, so the request just closes.
        if (annotation instanceof WidgetAnnotation && readOnly)
        {
            setEditorState(EditorState.CLOSED);
            return;
        }
        AnnotationEditor editor = createEditor(annotation.getClass());
        try
        {
            setEditor(editor);
            editor.bindAnnotation(page, annotation);
            setEditorState(readOnly ? EditorState.EDITING_ANNOTATION_READ_ONLY : EditorState.EDITING_ANNOTATION);
        }
        catch (PDFError e)
        {
            // Binding failed: the editor is removed again and the state returns to CLOSED before
            // the error shows.
            setEditor(null);
            setEditorState(EditorState.CLOSED);
            Utils.showError(getContext(), e);
        }
    }

    /** Opens the annotation's editor with its comments (its contents) to read or change. */
    public void openAnnotationComments(int pageIndex, PDFObjectIdentifier id)
    {
        selectAnnotation(pageIndex, id);
    }

    /** Opens the editor of the annotation with the id on the page. */
    public void selectAnnotation(int pageIndex, PDFObjectIdentifier id)
    {
        VisiblePage page = getVisiblePage(pageIndex);
        if (page == null)
            return;
        // Pages open in the background, so this retries every 50 ms until the page has opened, and
        // gives up once the page is among the failed ones.
        if (!page.opened)
        {
            if (failedPages.contains(page))
                return;
            final int p = pageIndex;
            final PDFObjectIdentifier annotationId = id;
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    selectAnnotation(p, annotationId);
                }
            }, 50);
            return;
        }
        Annotation annotation = page.pdfPage.getAnnotationById(id);
        if (annotation != null)
            editAnnotation(page, annotation, true);
    }

    @Override
    public void setAnnotationSelected(Annotation annotation, boolean selected)
    {
        // Deselecting compares objects, so only the very instance being edited closes.
        if (selected)
            editAnnotation(annotation, true);
        else if (annotationEditor != null && annotationEditor.getAnnotation() == annotation)
            closeAnnotationEditor(true);
    }

    /** Waits for a tap (or a drag, for shapes and ink) that places an annotation of the class. */
    public void startAnnotationCreation(Class<? extends Annotation> type, String author)
    {
        closeAnnotationEditor(true);
        clearTextSelection();
        creationClass = type;
        pendingAuthor = author;
        // Shapes are drawn by dragging in a creation editor; other classes wait in their own
        // editor. The CREATING_ANNOTATION state sends taps to performClick.
        AnnotationEditor editor = ShapeAnnotation.class.isAssignableFrom(type) ? new ShapeCreateEditor(this) : createEditor(type);
        editor.setAnnotationClass(type);
        editor.setAuthor(author);
        setEditor(editor);
        setEditorState(EditorState.CREATING_ANNOTATION);
    }

    /**
     * Puts a new annotation of the class on the page under the point of the view, in its default
     * size and properties, and opens its editor. False when no page lies there.
     */
    public boolean createAnnotation(Class<? extends Annotation> type, int x, int y, String author)
    {
        VisiblePage page = findPageAt(x, y);
        // Also false on a page not yet opened or when editing is off.
        if (page == null || !page.opened || !isEditable())
            return false;
        closeAnnotationEditor(true);
        clearTextSelection();
        AnnotationEditor editor = createEditor(type);
        editor.setAnnotationClass(type);
        editor.setAuthor(author);
        setEditor(editor);
        try
        {
            PDFPoint at = new PDFPoint(x, y);
            // The point is turned from view coordinates into page content coordinates before the
            // editor places the annotation.
            page.convertToContent(at);
            editor.createAnnotationAt(page, at);
            // Both states are set in turn, so the listener hears that an annotation was added and
            // then that it is being edited.
            setEditorState(EditorState.ANNOTATION_ADDED_TO_PAGE);
            setEditorState(EditorState.EDITING_ANNOTATION);
            return true;
        }
        catch (PDFError e)
        {
            setEditor(null);
            setEditorState(EditorState.CLOSED);
            Utils.showError(getContext(), e);
            return false;
        }
    }

    @Override
    public boolean addAnnotation(Class<? extends Annotation> annotationType, int pageIndex, int flags, String text)
    {
        VisiblePage page = getVisiblePage(pageIndex);
        if (page == null)
            return false;
        // The page's centre in view coordinates: page offsets are content positions, so the scroll
        // is subtracted.
        int x = page.getOffsetX() - getScrollX() + page.getWidthPx() / 2;
        int y = page.getOffsetY() - getScrollY() + page.getHeightPx() / 2;
        if (!createAnnotation(annotationType, x, y, null))
            return false;
        try
        {
            // A failure to set the text still returns true, as the annotation has already been
            // added.
            if (text != null)
                annotationEditor.setContents(text);
        }
        catch (PDFError e)
        {
            Utils.showError(getContext(), e);
        }
        return true;
    }

    @Override
    public boolean addMarkupAnnotation(Class<? extends Annotation> annotationType, String contents)
    {
        // Needs a text selection to cover and a text markup class; otherwise false.
        if (selectionOverlay == null || !TextMarkupAnnotation.class.isAssignableFrom(annotationType))
            return false;
        try
        {
            selectionOverlay.addMarkupAnnotation(annotationType.asSubclass(TextMarkupAnnotation.class), contents);
            return true;
        }
        catch (PDFError e)
        {
            Utils.showError(getContext(), e);
            return false;
        }
    }

    @Override
    public boolean deleteAnnotation(int pageIndex, PDFObjectIdentifier annotationId)
    {
        VisiblePage page = getVisiblePage(pageIndex);
        if (page == null || !page.opened)
            return false;
        Annotation annotation = page.pdfPage.getAnnotationById(annotationId);
        if (annotation == null)
            return false;
        try
        {
            // The editor of this very annotation is closed, dropping its changes, before the
            // annotation is removed.
            if (annotationEditor != null && annotationEditor.getAnnotation() != null
                    && annotationEditor.getAnnotation().getId().equals(annotation.getId()))
                closeAnnotationEditor(false);
            page.pdfPage.removeAnnotation(annotation);
            // The page is written back, pushState records the change as a document state, and the
            // page renders again.
            page.pdfPage.serialize();
            document.pushState();
            reloadPage(pageIndex);
            return true;
        }
        catch (PDFError e)
        {
            Utils.showError(getContext(), e);
            return false;
        }
    }

    /**
     * Closes the annotation editor: with keep the annotation's changes stay (a step of undo),
     * else a new annotation goes and changes are given up.
     */
    public void closeAnnotationEditor(boolean keep)
    {
        if (annotationEditor == null)
        {
            // Without an editor, only the state is brought to CLOSED.
            if (editorState != EditorState.CLOSED)
                setEditorState(EditorState.CLOSED);
            return;
        }
        EditorState previous = editorState;
        setEditorState(EditorState.CLOSING);
        // The listener may refuse the close by setting another state in onEditorStateChanged, and
        // the editor then stays open.
        if (editorState != EditorState.CLOSING)
            return;
        AnnotationEditor editor = annotationEditor;
        // Taken before the editor is finished and removed.
        int pageIndex = editor.getPage() != null ? editor.getPage().pageNumber : -1;
        try
        {
            editor.finish(keep);
        }
        catch (PDFError e)
        {
            PDFTrace.e("Error closing the annotation editor", e);
            // With keep, a failed finish leaves the editor open in its previous state. Without
            // keep, the error is only logged and closing goes on.
            if (keep)
            {
                Utils.showError(getContext(), e);
                setEditorState(previous);
                return;
            }
        }
        setEditor(null);
        creationClass = null;
        setEditorState(EditorState.CLOSED);
        // The page renders again to show the annotation as it now is.
        if (pageIndex >= 0)
            reloadPage(pageIndex);
    }

    @Override
    public void cancelAnnotationEdit()
    {
        closeAnnotationEditor(false);
    }

    /** A pushed button finished the field's editing: its changes stay when commit is true. */
    public void finishEditing(boolean commit)
    {
        closeAnnotationEditor(commit);
    }

    public void stopEditing(boolean commit)
    {
        closeAnnotationEditor(commit);
    }

    /** Back: an editor closes (keeping its changes), then a selection. False when neither was open. */
    public boolean handleBack()
    {
        if (annotationEditor != null)
        {
            // In free text input, Back first leaves the text for the selected state and keeps the
            // editor open; if that fails, the editor closes, keeping its changes.
            if (annotationEditor instanceof FreeTextEditor && ((FreeTextEditor) annotationEditor).getState() == FreeTextEditor.EState.EDIT_TEXT)
            {
                try
                {
                    ((FreeTextEditor) annotationEditor).setState(FreeTextEditor.EState.SELECTED);
                }
                catch (PDFError e)
                {
                    closeAnnotationEditor(true);
                }
                return true;
            }
            closeAnnotationEditor(true);
            return true;
        }
        if (selectionOverlay != null)
        {
            clearTextSelection();
            return true;
        }
        return false;
    }

    /** Places the editor again after the view scrolled or scaled. */
    public void updateEditorPosition()
    {
        if (annotationEditor != null)
            annotationEditor.onViewChanged();
    }

    /** Opens the next (or previous) form field of the current page and the pages after it. */
    public boolean focusNextField(boolean forward)
    {
        if (document == null || pages.isEmpty())
            return false;
        // Starts from the page of the edited annotation, or else from the current page.
        VisiblePage startPage = annotationEditor != null ? annotationEditor.getPage() : null;
        int pageIndex = startPage != null ? startPage.pageNumber : getCurrentPage();
        Annotation current = annotationEditor != null ? annotationEditor.getAnnotation() : null;
        for (int n = 0; n < pages.size(); n++)
        {
            // Pages are walked in the chosen direction up to the document's end; there is no
            // wrap-around.
            int p = forward ? pageIndex + n : pageIndex - n;
            if (p < 0 || p >= pages.size())
                break;
            VisiblePage page = getVisiblePage(p);
            // A page not yet opened ends the walk, reporting the key as handled without moving.
            if (page == null || !page.opened)
                return true;
            int count = page.pdfPage.getAnnotationsCount();
            int from = forward ? 0 : count - 1;
            // On the start page the walk begins just past the current annotation: if it is at
            // index 3, forward starts at 4 and backward at 2.
            if (n == 0 && current != null)
            {
                for (int i = 0; i < count; i++)
                    if (page.pdfPage.getAnnotation(i).getId().equals(current.getId()))
                        from = forward ? i + 1 : i - 1;
            }
            for (int i = from; i >= 0 && i < count; i += forward ? 1 : -1)
            {
                Annotation a = page.pdfPage.getAnnotation(i);
                // The first visible widget found is opened, after the old editor is closed with
                // its changes kept.
                if (a instanceof WidgetAnnotation && a.isVisible())
                {
                    closeAnnotationEditor(true);
                    scrollToPage(p);
                    editAnnotation(page, a, true);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setFormField(PDFFormField field, boolean value)
    {
        try
        {
            com.fenlerel.pdf.annotation.WidgetAnnotation[] widgets = field.getAnnotations();
            // Only button fields change, and only when the first widget's checked state differs
            // from the value. The widget's page must be open, otherwise nothing happens.
            if (field instanceof com.fenlerel.pdf.form.PDFButtonField && widgets.length > 0 && widgets[0].isBoxChecked() != value)
            {
                VisiblePage page = getVisiblePage(widgets[0].getPage());
                if (page == null || !page.opened)
                    return;
                ((com.fenlerel.pdf.form.PDFButtonField) field).toggle(page.pdfPage, widgets[0].getId());
            }
            // The change becomes a document state and every page renders again.
            document.pushState();
            refreshPages();
        }
        catch (PDFError e)
        {
            Utils.showError(getContext(), e);
        }
    }

    @Override
    public void insertPages(PDFDocument src, int srcFromPage, int srcToPage)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean handleDragEvent(DragEvent event, View target)
    {
        return listener != null && listener.onDragEvent(event, target);
    }
}

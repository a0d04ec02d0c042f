package com.dalnevia.office.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.dalnevia.android.ui.ScrollContainer;

/**
 * Shows one page of a document at a time: the page source lays the page out and hands its picture
 * over as a tile, drawn at the view's zoom (pixels to the page's unit). The page is centred while
 * it is smaller than the view and scrolls when it is larger. Zoom mode 0 keeps the zoom the user
 * chose, 1 fits the page into the view. Touch: scroll, fling, pinch to zoom, a horizontal fling at
 * the fitted zoom goes to the next or previous page; taps, double taps and long presses go to the
 * subclass.
 */
public class PageView extends View implements ScrollContainer
{
    /** A page's picture. */
    public interface TileDrawable
    {
        void recycle();

        /** Draws the page with its top left at (x, y), at the scale (pixels to the page's unit). */
        void draw(Canvas canvas, float x, float y, float scale);
    }

    /** The document's pages. */
    public interface PageSource
    {
        int getPageCount();

        int getCurrentPage();

        void setCurrentPage(int page);

        /** Starts making the current page's picture at the scale; gives the page's bounds (page units). */
        Rect loadPage(float scale);

        float getPageHeight();

        float getPageWidth();
    }

    /** Hears that the page shown changed. */
    public interface PageListener
    {
        void onPageChanged();
    }

    /** Hears that the zoom changed. */
    public interface ZoomListener
    {
        void onZoomChanged(PageView view);
    }

    /** The size of a page in its units. */
    public static final class PageSize
    {
        public float width;
        public float height;
    }

    /** Zoom mode: the user's zoom is kept. */
    public static final int ZOOM_CUSTOM = 0;
    /** Zoom mode: the page fits the view. */
    public static final int ZOOM_FIT_PAGE = 1;

    private static final float MIN_ZOOM_FACTOR = 0.5f;
    private static final float MAX_ZOOM_FACTOR = 5f;

    protected int zoomMode = ZOOM_FIT_PAGE;
    protected boolean gesturesEnabled = true;
    protected OverScroller flingScroller;
    protected ZoomListener zoomListener;
    protected PageListener pageListener;
    /** Whether touches on the page may take the focus (the text selection lets go of it while a handle is dragged). */
    public boolean touchFocusEnabled = true;

    private PageSource pages;
    private final PageSize pageSize = new PageSize();
    private TileDrawable tile;
    private int tilePage = -1;
    private float zoom = 1f;
    private boolean touchEnabled = true;
    private boolean panning;
    private float hOffset;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            if (!flingScroller.isFinished())
                flingScroller.forceFinished(true);
            panning = false;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return onSingleTap(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return PageView.this.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            PageView.this.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (!gesturesEnabled)
                return false;
            panning = true;
            scrollToPosition(getScrollX() + Math.round(distanceX), getScrollY() + Math.round(distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (!gesturesEnabled)
                return false;
            // at the fitted zoom a sideways fling turns the page
            if (zoomMode != ZOOM_CUSTOM && Math.abs(velocityX) > 2 * Math.abs(velocityY)
                    && getContentWidth(zoom) <= getWidth() + 1)
            {
                if (velocityX < 0)
                    nextPage();
                else
                    previousPage();
                return true;
            }
            flingScroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY),
                    getLeftMostScroll(), Math.max(getLeftMostScroll(), Math.round(getContentWidth(zoom)) - getWidth()),
                    getTopMostScroll(), Math.max(getTopMostScroll(), Math.round(getContentHeight(zoom)) - getHeight()));
            postInvalidateOnAnimation();
            return true;
        }
    };

    public PageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        flingScroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                if (!gesturesEnabled)
                    return false;
                float base = getPageScale(pageSize);
                float next = Math.max(base * MIN_ZOOM_FACTOR, Math.min(base * MAX_ZOOM_FACTOR, zoom * detector.getScaleFactor()));
                zoomMode = ZOOM_CUSTOM;
                zoomAround(next, zoom, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    // --- the document

    /** Shows the pages of a source (null: none). */
    public void setDocument(PageSource source)
    {
        pages = source;
        reloadPage();
    }

    /** Lays the current page out again and has its picture made. */
    public void reloadPage()
    {
        if (pages == null)
            return;
        Rect bounds = pages.loadPage(zoom);
        pageSize.width = bounds.width();
        pageSize.height = bounds.height();
        updatePageLayout();
        invalidate();
    }

    /** The picture of a page arrived; it is shown when it is the current page's. */
    public void setPageTile(final int page, final TileDrawable drawable)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (pages == null || page != pages.getCurrentPage())
                {
                    drawable.recycle();
                    return;
                }
                if (tile != null && tile != drawable)
                    tile.recycle();
                tile = drawable;
                tilePage = page;
                invalidate();
            }
        });
    }

    /** Shows the page (0-based); false when there is no such page. */
    public boolean onSlideSelected(int page)
    {
        if (pages == null || page < 0 || page >= pages.getPageCount())
            return false;
        if (tile != null && tilePage != page)
        {
            tile.recycle();
            tile = null;
        }
        pages.setCurrentPage(page);
        if (pageListener != null)
            pageListener.onPageChanged();
        return true;
    }

    public void setPageListener(PageListener listener)
    {
        pageListener = listener;
    }

    public void setZoomListener(ZoomListener listener)
    {
        zoomListener = listener;
    }

    public void nextPage()
    {
        if (pages != null)
            onSlideSelected(pages.getCurrentPage() + 1);
    }

    public void previousPage()
    {
        if (pages != null)
            onSlideSelected(pages.getCurrentPage() - 1);
    }

    // --- zoom and scroll

    /** Pixels to the page's unit. */
    public float getZoomScale()
    {
        return zoom;
    }

    /** The zoom at which the page fits the view. */
    protected float getPageScale(PageSize size)
    {
        if (size.width <= 0 || size.height <= 0 || getWidth() <= 0 || getHeight() <= 0)
            return 1f;
        return Math.min(getWidth() / size.width, getHeight() / size.height);
    }

    /** Sets the zoom and draws again. */
    public void applyZoom(float value)
    {
        if (value <= 0)
            return;
        zoom = value;
        invalidate();
    }

    /** Zooms to a value (the user's choice, or the fit of the page). */
    protected void setZoom(float value)
    {
        applyZoom(value);
    }

    /** Zooms keeping the point under the focus where it is. */
    protected void zoomAround(float value, float previous, float focusX, float focusY)
    {
        applyZoom(value);
        scrollToPosition(Math.round((getScrollX() + focusX) * value / previous - focusX),
                Math.round((getScrollY() + focusY) * value / previous - focusY));
        if (zoomListener != null)
            zoomListener.onZoomChanged(this);
    }

    /** Sets the zoom mode (0 the user's zoom, 1 fit the page) and lays the page out. */
    public void setZoomMode(int mode)
    {
        zoomMode = mode;
        restoreScroll(false, false);
    }

    protected float getContentWidth(float value)
    {
        return pageSize.width * value;
    }

    protected float getContentHeight(float value)
    {
        return pageSize.height * value;
    }

    protected int getLeftMostScroll()
    {
        return 0;
    }

    protected int getTopMostScroll()
    {
        return 0;
    }

    /** The scroll that centres content of the zoom in the view. */
    protected int getCenteredScrollX(float value)
    {
        return -Math.round((getWidth() - getContentWidth(value)) / 2);
    }

    protected int getCenteredScrollY(float value)
    {
        return -Math.round((getHeight() - getContentHeight(value)) / 2);
    }

    /** The offset of the page while it is swiped away sideways (0 at rest). */
    public int getHOffset()
    {
        return Math.round(hOffset);
    }

    /** Scrolls to a position, kept within the content; content smaller than the view is centred. */
    public void scrollToPosition(int x, int y)
    {
        int sx = getContentWidth(zoom) <= getWidth() ? getCenteredScrollX(zoom)
                : Math.max(getLeftMostScroll(), Math.min(x, Math.round(getContentWidth(zoom)) - getWidth()));
        int sy = getContentHeight(zoom) <= getHeight() ? getCenteredScrollY(zoom)
                : Math.max(getTopMostScroll(), Math.min(y, Math.round(getContentHeight(zoom)) - getHeight()));
        if (sx != getScrollX() || sy != getScrollY())
            scrollTo(sx, sy);
    }

    @Override
    public void setScrollPosition(int x, int y)
    {
        scrollToPosition(x, y);
    }

    /** Fits the zoom to the view unless the user chose one, and keeps the scroll within the content. */
    public void updatePageLayout()
    {
        if (zoomMode != ZOOM_CUSTOM)
            setZoom(getPageScale(pageSize));
        scrollToPosition(getScrollX(), getScrollY());
    }

    /**
     * Lays the page out again after the view or the content changed; keepPosition keeps the scroll
     * (within the content) rather than centring the page.
     */
    public void restoreScroll(boolean animate, boolean keepPosition)
    {
        if (zoomMode != ZOOM_CUSTOM)
            setZoom(getPageScale(pageSize));
        if (keepPosition)
            scrollToPosition(getScrollX(), getScrollY());
        else
            scrollToPosition(getCenteredScrollX(zoom), getCenteredScrollY(zoom));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        restoreScroll(false, false);
    }

    @Override
    public void computeScroll()
    {
        if (flingScroller.computeScrollOffset())
        {
            scrollToPosition(flingScroller.getCurrX(), flingScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public int computeVerticalScrollOffset()
    {
        return getScrollY();
    }

    @Override
    public int computeVerticalScrollRange()
    {
        return Math.round(getContentHeight(zoom));
    }

    @Override
    public int computeHorizontalScrollOffset()
    {
        return getScrollX();
    }

    @Override
    public int computeHorizontalScrollRange()
    {
        return Math.round(getContentWidth(zoom));
    }

    // --- drawing

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawPage(canvas, pageSize, zoom, 0, 0);
        drawOverlay(canvas, pageSize, zoom, 0, 0);
    }

    /** Draws the page's picture with its top left at (left, top). */
    protected void drawPage(Canvas canvas, PageSize size, float value, int left, int top)
    {
        if (tile != null)
            tile.draw(canvas, left + hOffset, top, value);
    }

    /** Draws over the page. */
    protected void drawOverlay(Canvas canvas, PageSize size, float value, int left, int top)
    {
    }

    // --- touch

    public void enableGestures()
    {
        gesturesEnabled = true;
    }

    public void disableGestures()
    {
        gesturesEnabled = false;
    }

    public void enableTouch()
    {
        touchEnabled = true;
    }

    public void disableTouch()
    {
        touchEnabled = false;
    }

    /** Whether the last touch moved the page. */
    public boolean isPanning()
    {
        return panning;
    }

    /** The gestures of the page, for views over it that pass touches on. */
    public GestureDetector.SimpleOnGestureListener getOnSimpleGestureListener()
    {
        return gestureListener;
    }

    /** A touch a view over the page did not take: the page's gestures get it. */
    public void forwardTouchEvent(MotionEvent event)
    {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
    }

    /** A touch went down on a view over the page: the page takes the focus. */
    public void onForwardedTouchDown(MotionEvent event)
    {
        if (touchFocusEnabled && !hasFocus())
            requestFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!touchEnabled)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchFocusEnabled && !hasFocus())
            requestFocus();
        scaleDetector.onTouchEvent(event);
        boolean handled = scaleDetector.isInProgress();
        if (!handled)
            handled = gestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    /** A tap on the page; true when it was taken. */
    protected boolean onSingleTap(MotionEvent event)
    {
        return false;
    }

    protected boolean onDoubleTap(MotionEvent event)
    {
        return false;
    }

    protected void onLongPress(MotionEvent event)
    {
    }
}

package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.text.SelectionHandles;

/**
 * A view of a document's pages: the pages one under the other (PDFView, two side by side in
 * DoublePDFView) or their text flowed to the view's width (PDFReflowView). It scrolls and scales,
 * finds text, selects it, and hands the annotations and fields a user touches to an editor; what
 * it does is told to its listeners.
 */
public abstract class BasePDFView extends ViewGroup
{
    /** The menu a view asks for. */
    public enum ContextMenuType
    {
        /** A long press where there is no text. */
        LONG_PRESS_ON_EMPTY,
        /** Over a text selection of a page. */
        SELECTION,
        /** Over the text being edited in an annotation or field. */
        TEXT_EDIT,
        /** Over a selection in the reflowed text. */
        REFLOW_SELECTION,
        /** Over a selected picture. */
        GRAPHICS_SELECTION
    }

    /** What the view's annotation editor is doing. */
    public enum EditorState
    {
        CLOSED,
        /** Waiting for a tap (or drag) that places a new annotation. */
        CREATING_ANNOTATION,
        /** A new annotation was put on the page. */
        ANNOTATION_ADDED_TO_PAGE,
        /** A drawn annotation (a shape, ink) is complete. */
        CREATED_ANNOTATION,
        /** The user asked to edit an annotation; the listener decides (see EditParams). */
        EDITING_REQUESTED,
        EDITING_ANNOTATION,
        EDITING_ANNOTATION_READ_ONLY,
        CLOSING
    }

    /** How pages are scaled when the view's size changes. */
    public enum ScaleMode
    {
        KEEP_SIZE, FIT_INSIDE, FIT_WIDTH
    }

    /** The request of an edit: the annotation, whether it only shows (readOnly), and its page. */
    public static final class EditParams
    {
        public VisiblePage page;
        public Annotation annotation;
        public boolean readOnly;
    }

    /** A page's size: width and height in points at scale 1 (user unit applied). */
    public static final class PageInfo
    {
        private final float width;
        private final float height;
        private final float userUnit;

        public PageInfo(float width, float height, float userUnit)
        {
            this.width = width;
            this.height = height;
            this.userUnit = userUnit;
        }

        public float getWidth()
        {
            return width;
        }

        public float getHeight()
        {
            return height;
        }

        /** The width a view lays the page out with at scale 1. */
        public float getScaledWidth()
        {
            return width;
        }

        public float getUserUnit()
        {
            return userUnit;
        }

        /** Pixels of the page's own units per pixel of scale (its user unit). */
        public float getBaseZoom()
        {
            return userUnit;
        }

        /** The view's pixels per point at scale 1. */
        public float getDensity()
        {
            return 1;
        }
    }

    /** Sizes of a page's text a host derives defaults from. */
    public static final class TextMetrics
    {
        public float avgCharHeight;
    }

    /** The room the view has for pages: its own size less the bars that cover it. */
    public interface PageSizeProvider
    {
        int getWidth(BasePDFView view);

        int getHeight(BasePDFView view);

        /** The height that shows pages when the bars show. */
        int getVisibleHeight();

        int getTopInset();

        int getBottomInset();
    }

    public interface ScrollChangeListener
    {
        /** The view scrolled (or its pages moved). */
        void onViewChanged(View view);
    }

    public interface OnScaleChangedListener
    {
        void onScaleChanged();
    }

    public interface SizeChangedListener
    {
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }

    public interface TextLoadedListener
    {
        void onTextLoaded(BasePDFView view, int page);
    }

    /** Scale changes during a pinch, told as they happen. */
    public interface ZoomListener
    {
        void onZoomChanged();
    }

    /** The view asks for a menu: the listener shows its own and answers true, or leaves it. */
    public interface ContextMenuListener
    {
        boolean onShowContextMenu(ContextMenuType type, boolean show, Point point);
    }

    /** The menus the host of a view's fragment shows. */
    public interface OnContextMenuListener
    {
        boolean showContextMenu(ContextMenuType type, Point point);

        boolean dismissContextMenu();
    }

    /** What the editors and selections on the view tell its owner. */
    public interface StateChangeListener extends ContextMenuListener
    {
        void onEditStart();

        void onEditEnd();

        /** The selection or edit state changed: toolbars and popups follow. */
        void onStateChanged();
    }

    /** Scrolls the pages: a fling or a smooth scroll. */
    public static class Scroller extends OverScroller
    {
        /** The view that scrolls. */
        BasePDFView view;

        public Scroller(Context context)
        {
            super(context);
        }

        /** Stops a fling or scroll where it is. */
        public void stop()
        {
            forceFinished(true);
        }

        /** Flings the view from where it is, within its content (velocity: of the finger). */
        public void fling(float velocityX, float velocityY)
        {
            fling(view.getScrollX(), view.getScrollY(), (int) -velocityX, (int) -velocityY, 0,
                    Math.max(0, view.computeHorizontalScrollRange() - view.getWidth()), 0,
                    Math.max(0, view.computeVerticalScrollRange() - view.getHeight()));
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }

    protected ScrollChangeListener scrollChangeListener;
    protected OnScaleChangedListener scaleChangeListener;
    protected SizeChangedListener sizeChangedListener;
    public ZoomListener zoomListener;
    protected PageSizeProvider pageSizeProvider;
    protected StateChangeListener stateChangeListener;
    private Scroller scroller;
    private KeyEventCallback keyEventCallback;
    private final int pageMargin;

    public BasePDFView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        pageMargin = (int) (8 * context.getResources().getDisplayMetrics().density);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public int getPageMargin()
    {
        return pageMargin;
    }

    public Scroller getScroller()
    {
        return scroller;
    }

    protected void setScroller(Scroller scroller)
    {
        this.scroller = scroller;
        scroller.view = this;
    }

    @Override
    public void computeScroll()
    {
        if (scroller != null && scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setNestedScrollingEnabledCompat(boolean enabled)
    {
        ViewCompat.setNestedScrollingEnabled(this, enabled);
    }

    public boolean dispatchNestedPreScrollCompat(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return ViewCompat.dispatchNestedPreScroll(this, dx, dy, consumed, offsetInWindow);
    }

    public boolean dispatchNestedScrollCompat(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return ViewCompat.dispatchNestedScroll(this, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public void setOnScrollChangeListener(ScrollChangeListener listener)
    {
        scrollChangeListener = listener;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener)
    {
        scaleChangeListener = listener;
    }

    public void setOnSizeChangedListener(SizeChangedListener listener)
    {
        sizeChangedListener = listener;
    }

    public void setOnStateChangeListener(StateChangeListener listener)
    {
        stateChangeListener = listener;
    }

    /** Spelled so by its callers: the listener of the view's editors and selections. */
    public StateChangeListener getOnSateChangeListener()
    {
        return stateChangeListener;
    }

    public void setPageSizeProvider(PageSizeProvider pageSizeProvider)
    {
        this.pageSizeProvider = pageSizeProvider;
    }

    public PageSizeProvider getPageSizeProvider()
    {
        if (pageSizeProvider == null)
        {
            pageSizeProvider = new PageSizeProvider()
            {
                @Override
                public int getWidth(BasePDFView view)
                {
                    return view.getWidth();
                }

                @Override
                public int getHeight(BasePDFView view)
                {
                    return view.getHeight();
                }

                @Override
                public int getVisibleHeight()
                {
                    return BasePDFView.this.getHeight();
                }

                @Override
                public int getTopInset()
                {
                    return 0;
                }

                @Override
                public int getBottomInset()
                {
                    return 0;
                }
            };
        }
        return pageSizeProvider;
    }

    /** Keys go first to the callback (page up and down, tab between fields). */
    public void setKeyEventCallback(KeyEventCallback callback)
    {
        keyEventCallback = callback;
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
    {
        return (keyEventCallback != null && keyEventCallback.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event)
    {
        return (keyEventCallback != null && keyEventCallback.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    /** The key part of android's KeyEvent.Callback that the views use. */
    public interface KeyEventCallback
    {
        boolean onKeyDown(int keyCode, android.view.KeyEvent event);

        boolean onKeyUp(int keyCode, android.view.KeyEvent event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null)
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null)
            scrollChangeListener.onViewChanged(this);
    }

    protected void notifyScaleChanged()
    {
        if (scaleChangeListener != null)
            scaleChangeListener.onScaleChanged();
    }

    /** Draws the search matches of the page part in the rectangle; the views draw their own. */
    protected void drawHighlights(Canvas canvas, RectF rect)
    {
    }

    public boolean handleDragEvent(DragEvent event, View target)
    {
        return false;
    }

    // what each kind of view does in its own way

    public abstract PDFDocument getDocument();

    public abstract String getPageText(int pageIndex);

    public abstract int getPageCount();

    public abstract float getPageWidth(int pageIndex);

    public abstract float getPageHeight(int pageIndex);

    public abstract float getPageScale(int pageIndex);

    public abstract PageInfo getPageInfo(int pageIndex);

    public abstract float getScale();

    public abstract void setScale(float scale);

    /** The page the user is on. */
    public abstract int getCurrentPage();

    public abstract void setScaleValue(float scale);

    public abstract void setScaleMode(ScaleMode scaleMode);

    public abstract void refreshPages();

    public abstract void scrollToPage(int index);

    public abstract void goToDestination(PDFDestination destination);

    public abstract int getCurrentPageNumber();

    public abstract int getCurrentlyVisiblePage();

    public abstract int getVisiblePageIndex();

    public abstract int getVisiblePageCount();

    public abstract int getFirstVisiblePage();

    public abstract void setNightMode(boolean nightMode);

    public abstract boolean isNightMode();

    // search

    public abstract void setHighlightedText(String text);

    public abstract String getHighlightedText();

    public abstract int getHighlightsCount();

    public abstract int getPageHighlightCount(int page);

    public abstract void setCurrentHighlight(int index);

    public abstract int getCurrentHighlight();

    public abstract int getPageOffsetInHighlights(int pageIndex);

    // text selection

    public abstract void selectText(int from, int to, int pageIndex, boolean showMenu);

    public abstract void clearSelection();

    public abstract void resetSelection();

    public abstract SelectionHandles getSelection();

    public abstract SelectionOverlay getTextSelectionView();

    public abstract int getSelectionViewPage();

    public abstract void scrollToSelectionEnd(int bottomMargin);

    // annotations and fields

    public abstract boolean isEditable();

    public abstract void setEditingEnabled(boolean enabled);

    public abstract void setAnnotationMode(boolean annotationMode);

    public abstract EditorState getEditorState();

    public abstract void setEditorState(EditorState state);

    public abstract EditParams getRequestedEditParams();

    public abstract AnnotationEditor getAnnotationEditor();

    public abstract boolean hasAnnotationEditor();

    public abstract void cancelAnnotationEdit();

    public abstract void editAnnotation(VisiblePage page, Annotation annotation, boolean editable);

    public abstract boolean addAnnotation(Class<? extends Annotation> annotationType, int pageIndex, int flags, String text);

    public abstract boolean addMarkupAnnotation(Class<? extends Annotation> annotationType, String contents);

    public abstract boolean deleteAnnotation(int pageIndex, PDFObjectIdentifier annotationId);

    public abstract void setAnnotationSelected(Annotation annotation, boolean selected);

    public abstract void setFormField(PDFFormField field, boolean value);

    public abstract void setJsEngine(JSEngine engine);

    public abstract DefaultAnnotationProperties getAnnotProps();

    public abstract void setAnnotPropsProvider(DefaultAnnotationProperties.AnnotPropsProvider annotPropsProvider);

    public abstract void insertPages(PDFDocument src, int srcFromPage, int srcToPage);
}

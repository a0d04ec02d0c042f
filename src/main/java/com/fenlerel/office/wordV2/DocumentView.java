/*
 * Keeps the engine's WBEDocument in step with the view. A size or zoom change lays the document
 * out again through refreshPages, which reloads every page tile and clip rect into the
 * WebTileManager, along with the content size and the selection; scrolling then asks the engine
 * for the visible sub-tiles. A pinch only scales the existing tiles through pinchScale and becomes
 * a real zoom when it ends, and no new tiles are fetched while it lasts. Edits go to the engine,
 * after which the pages and selection are reloaded.
 */
package com.fenlerel.office.wordV2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.OverScroller;

import com.fenlerel.office.common.nativecode.RectFVector;
import com.fenlerel.office.wordV2.nativecode.WBEDocument;
import com.fenlerel.office.wordV2.nativecode.WBESize;
import com.fenlerel.office.wordV2.nativecode.WBEWebTileInfo;
import com.fenlerel.office.wordV2.nativecode.WebTilesVector;
import com.fenlerel.office.wordV2.nativecode.ZoomType;
import com.fenlerel.office.wordV2.webview.WebTileManager;

import java.util.ArrayList;

/**
 * Shows a document's pages through the engine's web tiles (kept by a WebTileManager): it scrolls
 * (drag, fling), zooms (pinch), puts the caret where it is tapped and selects the word that is
 * long-pressed. Typed text (keys, an input method's text) goes in at the caret, Enter starts a new
 * paragraph, Backspace and Delete remove a character. Its coordinates are the engine's: pixels of
 * the laid-out document.
 */
public class DocumentView extends View
{
    public static boolean DEBUG = false;
    public static final String TAG = "DocumentView";

    /** Hears that the selection changed. */
    public interface Listener
    {
        void onSelectionChanged(DocumentView view);
    }

    /**
     * These limits apply to the document's zoom times the pinch scale.
     */
    private static final float MIN_ZOOM = 0.1f;
    private static final float MAX_ZOOM = 8f;

    private WBEDocument document;
    private final WebTileManager tiles = new WebTileManager();
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private final Paint selectionPaint = new Paint();
    private final Paint caretPaint = new Paint();
    private final ArrayList<RectF> selection = new ArrayList<RectF>();
    /** The selection is empty: its one rectangle is the caret. */
    private boolean caret;
    /**
     * The document's size from the engine at its own zoom, before the pinch scale; it bounds
     * scrolling.
     */
    private float contentWidth;
    private float contentHeight;
    /** The zoom of a pinch that goes on, over the document's zoom; 1 otherwise. */
    private float pinchScale = 1;
    private Listener listener;

    public DocumentView(Context context)
    {
        this(context, null);
    }

    public DocumentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setFocusable(true);
        setFocusableInTouchMode(true);
        selectionPaint.setColor(0x6633B5E5);
        caretPaint.setColor(0xFF1565C0);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // A new touch stops a running fling.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
            {
                // dx and dy are how far the finger moved back, so adding them makes the content
                // follow the finger; scrollTo clamps the result.
                scrollTo(getScrollX() + Math.round(dx), getScrollY() + Math.round(dy));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
            {
                // Velocities are negated because a leftward fling scrolls to the right; the bounds
                // are the scroll limits at the current pinch scale.
                scroller.fling(getScrollX(), getScrollY(), -Math.round(vx), -Math.round(vy), 0, maxScrollX(), 0,
                        maxScrollY());
                // The scroller is then advanced one frame at a time in computeScroll.
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                if (document == null)
                    return false;
                // Touch coordinates plus the scroll offset give document pixels. The hit position
                // becomes a collapsed selection, which is the caret.
                int position = document.hitTest(e.getX() + getScrollX(), e.getY() + getScrollY());
                document.setSelection(position, position);
                onSelectionChanged();
                // Focus brings keys and the input method to this view.
                requestFocus();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (document == null)
                    return;
                document.selectWord(document.hitTest(e.getX() + getScrollX(), e.getY() + getScrollY()));
                onSelectionChanged();
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                if (document == null)
                    return false;
                float zoom = document.getZoom();
                // pinchScale is clamped so that zoom × pinchScale stays within MIN_ZOOM..MAX_ZOOM.
                // For example, at zoom 2 a pinch toward 5 stops at 8/2 = 4.
                float scale = Math.max(MIN_ZOOM / zoom, Math.min(MAX_ZOOM / zoom, pinchScale * detector.getScaleFactor()));
                float ratio = scale / pinchScale;
                pinchScale = scale;
                // The tiles are only scaled here; the engine draws no new bitmaps until the pinch
                // ends.
                tiles.setScale(pinchScale);
                float fx = detector.getFocusX();
                float fy = detector.getFocusY();
                // Keeps the document point under the focus in place. With scroll 100, focus 200
                // and ratio 1.5, the new scroll is (100+200)×1.5−200 = 250.
                scrollTo(Math.round((getScrollX() + fx) * ratio - fx), Math.round((getScrollY() + fy) * ratio - fy));
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                if (document == null)
                    return;
                // The final zoom is the document's zoom times the pinch. setZoom resets pinchScale
                // and keeps the scroll the pinch left.
                setZoom(document.getZoom() * pinchScale);
            }
        });
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /** Shows the document (opened); it is laid out for this view's size. */
    public void setDocument(WBEDocument document)
    {
        this.document = document;
        // Before the first layout the width is 0; onSizeChanged then sets the view size.
        if (getWidth() > 0)
            document.setViewSize(getWidth(), getHeight());
        refreshPages();
    }

    public WBEDocument getDocument()
    {
        return document;
    }

    /** Zooms to the zoom (pixels per point), keeping the view's middle where it is. */
    public void setZoom(float zoom)
    {
        if (document == null)
            return;
        // old is the zoom shown on screen now, including any pinch.
        float old = document.getZoom() * pinchScale;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        int x = getScrollX();
        int y = getScrollY();
        // After a pinch the scroll already matches the new zoom, so only a zoom without a pinch
        // re-centres on the view's middle. For example, with width 1000 and scroll 0, a zoom from
        // 1 to 2 gives (0+500)×2−500 = 500.
        if (pinchScale == 1) {
            float ratio = zoom / old;
            x = Math.round((getScrollX() + getWidth() / 2f) * ratio - getWidth() / 2f);
            y = Math.round((getScrollY() + getHeight() / 2f) * ratio - getHeight() / 2f);
        }
        // pinchScale must be 1 before refreshPages; otherwise the scroll limits would use the old
        // scale and updateVisibleTiles would fetch nothing.
        pinchScale = 1;
        document.setZoom(ZoomType.free, zoom);
        refreshPages();
        // This scroll comes after refreshPages so the clamp uses the new content size.
        scrollTo(x, y);
    }

    /** The text in place of the selection, and the pages again. */
    public void insertText(String text)
    {
        document.insertText(text);
        refreshPages();
        onSelectionChanged();
    }

    /** Backspace (forward false: the character before the caret) or Delete; a selection goes whole. */
    private void deleteCharacter(boolean forward)
    {
        int start = document.getSelectionStart();
        int end = document.getSelectionEnd();
        // With a caret, the selection is widened by one character, backward or forward, and
        // insertText("") then removes it. For example, Backspace at caret 5 selects 4..5.
        if (start == end)
            document.setSelection(forward ? start : start - 1, forward ? end + 1 : end);
        insertText("");
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        return true;
    }

    /** An input method's text goes in at the caret; its deletes remove characters around it. */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        return new BaseInputConnection(this, false)
        {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition)
            {
                if (document != null)
                    insertText(text.toString());
                // Reports false when no document is shown and nothing was inserted.
                return document != null;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength)
            {
                // Removes the characters before the caret first, as beforeLength Backspaces, and
                // then afterLength characters after it, as Deletes.
                for (int i = 0; document != null && i < beforeLength + afterLength; i++)
                    deleteCharacter(i >= beforeLength);
                return document != null;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Ctrl and Alt combinations go to the default handling.
        if (document == null || event.isCtrlPressed() || event.isAltPressed())
            return super.onKeyDown(keyCode, event);
        // Enter inserts "\n", Backspace and Delete remove a character, other keys insert their
        // Unicode character, and keys without one fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
            insertText("\n");
        else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
            deleteCharacter(keyCode == KeyEvent.KEYCODE_FORWARD_DEL);
        else if (event.getUnicodeChar() != 0)
            insertText(String.valueOf((char) event.getUnicodeChar()));
        else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    public String getSelectedText()
    {
        return document != null ? document.getSelectedText() : "";
    }

    private void onSelectionChanged()
    {
        loadSelection();
        invalidate();
        if (listener != null)
            listener.onSelectionChanged(this);
    }

    private void loadSelection()
    {
        selection.clear();
        // When start equals end, the one rectangle is the caret and is drawn with caretPaint.
        caret = document.getSelectionStart() == document.getSelectionEnd();
        RectFVector rects = document.getSelectionRects();
        for (int i = 0; i < rects.size(); i++) {
            com.fenlerel.office.common.nativecode.RectF rect = rects.get(i);
            selection.add(new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()));
        }
        // The native rects are copied into Android RectFs first, so the vector can be freed at
        // once.
        rects.delete();
    }

    /** The pages are laid out anew: their tiles, their clip rects and the bitmaps that show. */
    private void refreshPages()
    {
        if (document == null)
            return;
        ArrayList<RectFVector> clips = new ArrayList<RectFVector>();
        // Every page's tile and clip rects go to the manager before updateRects receives the whole
        // list.
        for (int page = 0, count = document.getPageCount(); page < count; page++) {
            WBEWebTileInfo tile = document.getPageTile(page);
            RectFVector clip = document.getPageClipRects(page);
            tiles.updateTile(tile, clip);
            // Each tile info is freed right after use; the clip vectors stay alive until
            // updateRects has used them and are freed afterwards.
            tile.delete();
            clips.add(clip);
        }
        tiles.updateRects(clips);
        for (RectFVector clip : clips)
            clip.delete();
        WBESize size = document.getDocumentSize();
        contentWidth = size.w();
        contentHeight = size.h();
        size.delete();
        // Re-clamps the scroll to the new content size.
        scrollTo(getScrollX(), getScrollY());
        loadSelection();
        updateVisibleTiles();
    }

    /** Asks the engine for the bitmaps of the sub-tiles that came into view or changed. */
    private void updateVisibleTiles()
    {
        // No tiles are fetched during a pinch; the scaled ones show until setZoom in onScaleEnd.
        if (document == null || pinchScale != 1)
            return;
        WebTilesVector changed = document.updateVisibleTiles(getScrollX(), getScrollY(), getScrollX() + getWidth(),
                getScrollY() + getHeight());
        for (int i = 0; i < changed.size(); i++)
            tiles.updateTile(changed.get(i), null);
        changed.delete();
        invalidate();
    }

    private int maxScrollX()
    {
        // The content width at the pinch scale minus the view width, never below 0. For example,
        // content 800 at pinch 1.5 in a 1000-wide view gives 200.
        return Math.max(0, Math.round(contentWidth * pinchScale) - getWidth());
    }

    private int maxScrollY()
    {
        return Math.max(0, Math.round(contentHeight * pinchScale) - getHeight());
    }

    @Override
    public void scrollTo(int x, int y)
    {
        // Every scroll, including flings and pinches, is kept within 0 and the current maximum.
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Each scroll change fetches tiles for the newly visible area.
        updateVisibleTiles();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (document != null) {
            document.setViewSize(w, h);
            refreshPages();
        }
    }

    @Override
    public void computeScroll()
    {
        // While a fling runs, each frame moves the scroll and asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector always sees the event so it can notice a pinch. The gesture detector
        // is skipped while a pinch is in progress, so the pinch neither scrolls nor taps.
        boolean handled = scaleGestures.onTouchEvent(event);
        if (!scaleGestures.isInProgress())
            handled |= gestures.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        tiles.draw(canvas);
        canvas.save();
        // Selection rects are in document pixels at the document's zoom, so they are scaled by
        // pinchScale to follow a pinch, just as the tiles were given that scale.
        canvas.scale(pinchScale, pinchScale);
        for (RectF rect : selection)
            canvas.drawRect(rect, caret ? caretPaint : selectionPaint);
        canvas.restore();
    }
}

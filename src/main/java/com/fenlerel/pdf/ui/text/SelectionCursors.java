package com.fenlerel.pdf.ui.text;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.ui.SelectionPopup;

/**
 * The handles of a text selection (its start, its end, and the caret of an edited text) as views
 * on the view that shows the text, and the dragging of them. Points of the text map to the view
 * through pageMatrix and the offset.
 */
public class SelectionCursors
{
    public final SelectionHandles selection;
    public PDFMatrix pageMatrix;
    public ImageView startHandle;
    public ImageView endHandle;
    public ImageView cursorHandle;
    public SelectionPopup popup;
    /** The handles are shown on a view. */
    public boolean active;
    /** The id of the handle being dragged; -1 for none. */
    public int activeId = -1;
    /** The menu shows again when the user lets go of a handle. */
    public boolean showMenuOnIdle = true;
    private SelectionListener listener;
    private float offsetX;
    private float offsetY;
    private boolean menuVisible;

    public SelectionCursors(SelectionHandles selection)
    {
        this.selection = selection;
    }

    public final void setSelectionListener(SelectionListener listener)
    {
        this.listener = listener;
    }

    /** Adds the handles to the view. */
    public final void attach(ViewGroup view)
    {
        Context context = view.getContext();
        if (startHandle == null)
        {
            startHandle = handle(context, R.id.selection_start_id, R.drawable.pdf_selection_handle_start);
            endHandle = handle(context, R.id.selection_end_id, R.drawable.pdf_selection_handle_end);
            cursorHandle = handle(context, R.id.selection_cursor_id, R.drawable.pdf_selection_handle_cursor);
        }
        for (ImageView handle : new ImageView[] {startHandle, endHandle, cursorHandle})
        {
            if (handle.getParent() instanceof ViewGroup)
                ((ViewGroup) handle.getParent()).removeView(handle);
            view.addView(handle);
        }
        active = true;
        update();
    }

    public final void detach(ViewGroup view)
    {
        if (startHandle != null)
        {
            view.removeView(startHandle);
            view.removeView(endHandle);
            view.removeView(cursorHandle);
        }
        if (popup != null)
            popup.dismiss();
        active = false;
    }

    private static ImageView handle(Context context, int id, int drawable)
    {
        ImageView view = new ImageView(context);
        view.setId(id);
        view.setImageResource(drawable);
        return view;
    }

    public final void initPopup(Context context, View anchor, SelectionPopup.MenuCallback callback)
    {
        popup = new SelectionPopup(context, anchor);
        popup.menuCallback = callback;
        popup.inflate(R.menu.pdf_text_edit_popup);
    }

    public final void setOffset(float x, float y)
    {
        offsetX = x;
        offsetY = y;
    }

    private PDFMatrix viewMatrix()
    {
        PDFMatrix m = pageMatrix != null ? new PDFMatrix(pageMatrix) : new PDFMatrix();
        m.translate(offsetX, offsetY);
        return m;
    }

    /** Computes where the ends and the caret show, and places the handles there. */
    public final void update()
    {
        selection.matrix = viewMatrix();
        selection.updateLayout();
        selection.updateCursorPosition(null);
        placeHandles(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, true);
    }

    /** Lays out the handles inside the rectangle; visible false hides them. */
    public final void layout(int left, int top, int right, int bottom, boolean visible)
    {
        selection.matrix = viewMatrix();
        selection.updateLayout();
        selection.updateCursorPosition(null);
        placeHandles(left, top, right, bottom, visible);
    }

    /** The reflowed text's form: the page starts pageTop below the top, the text padding in. */
    public final void layout(int left, int top, int right, int bottom, int padding, int pageTop, boolean visible)
    {
        setOffset(offsetX + padding, offsetY + pageTop + padding);
        layout(left, top, right, bottom, visible);
    }

    /** The edited text's form: the caret's handle follows the moving end. */
    public final void updateHandles(boolean cursorAtStart, View textView, ViewGroup owner, int padding)
    {
        selection.cursorAtStart = cursorAtStart;
        setOffset(offsetX + padding, offsetY + padding);
        update();
    }

    private void placeHandles(int left, int top, int right, int bottom, boolean visible)
    {
        if (startHandle == null)
            return;
        boolean caret = !selection.hasSelection();
        place(startHandle, selection.startPoint1, true, visible && !caret, left, top, right, bottom);
        place(endHandle, selection.endPoint1, false, visible && !caret, left, top, right, bottom);
        place(cursorHandle, new Point((int) selection.cursorBottom.x, (int) selection.cursorBottom.y), false,
                visible && caret, left, top, right, bottom);
    }

    private static void place(ImageView handle, Point at, boolean start, boolean visible, int left, int top, int right, int bottom)
    {
        int w = handle.getDrawable().getIntrinsicWidth();
        int h = handle.getDrawable().getIntrinsicHeight();
        int x = start ? at.x - w : at.x;
        boolean inside = at.x >= left && at.x <= right && at.y >= top && at.y <= bottom;
        handle.setVisibility(visible && inside ? View.VISIBLE : View.INVISIBLE);
        handle.layout(x, at.y, x + w, at.y + h);
    }

    /** Forgets a drag under way. */
    public final void reset()
    {
        activeId = -1;
    }

    /**
     * Places the popup above the selection, or under it when there is no room above; the view
     * gives the insets of its bars.
     */
    public final void place(boolean startSelected, View view, View overlay, int bottomOffset, int topOffset, int startHeight, int endHeight)
    {
        if (popup == null)
            return;
        Point at = startSelected ? selection.startPoint2 : selection.endPoint2;
        int y = at.y - startHeight;
        if (y < topOffset)
            y = (startSelected ? selection.startPoint1.y : selection.endPoint1.y) + endHeight;
        y = Math.min(y, view.getHeight() - bottomOffset);
        popup.show(at.x, y);
    }

    /** Shows or hides the menu of the selection (the owner's menu first, else the own popup). */
    public final void showMenu(View owner, Point point, boolean visible)
    {
        menuVisible = visible;
        if (listener != null)
        {
            if (visible)
                listener.showSelectionMenu();
            else
                listener.hideSelectionMenu();
        }
        if (popup != null)
        {
            if (visible)
                popup.show(point != null ? point.x : selection.startPoint2.x, point != null ? point.y : selection.startPoint2.y);
            else
                popup.dismiss();
        }
    }

    private int hitHandle(float x, float y)
    {
        for (ImageView handle : new ImageView[] {startHandle, endHandle, cursorHandle})
        {
            if (handle != null && handle.getVisibility() == View.VISIBLE && x >= handle.getLeft() - handle.getWidth() / 2
                    && x <= handle.getRight() + handle.getWidth() / 2 && y >= handle.getTop() && y <= handle.getBottom() + handle.getHeight() / 2)
                return handle.getId();
        }
        return -1;
    }

    /**
     * Drags a handle: a touch on one takes it, a move moves its end of the selection to the text
     * under the finger, and letting go ends the drag. True when the event was the handles'.
     */
    public final boolean onTouch(MotionEvent event, View owner, View pageView, boolean caretFollows, int padding)
    {
        float x = event.getX() - padding;
        float y = event.getY() - padding;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                activeId = hitHandle(event.getX(), event.getY());
                if (activeId != -1)
                {
                    selection.startSelected = activeId == R.id.selection_start_id;
                    if (listener != null)
                        listener.onSelectionStarted();
                    if (popup != null)
                        popup.dismiss();
                }
                return activeId != -1;
            case MotionEvent.ACTION_MOVE:
            {
                if (activeId == -1)
                    return false;
                PDFMatrix inverse = viewMatrix();
                if (!inverse.invert())
                    return true;
                PDFPoint p = new PDFPoint(x, y);
                p.convert(inverse);
                if (activeId == R.id.selection_cursor_id)
                    selection.setCursorAt(p.x, p.y, false, true);
                else
                    selection.moveCursor(p.x, p.y, true, activeId == R.id.selection_start_id);
                update();
                if (listener != null)
                {
                    listener.redraw();
                    if (activeId == R.id.selection_cursor_id)
                        listener.onCursorMoved();
                }
                owner.requestLayout();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeId == -1)
                    return false;
                activeId = -1;
                if (listener != null)
                {
                    listener.onSelectionFinished();
                    listener.onSelectionIdle();
                }
                if (showMenuOnIdle && menuVisible)
                    showMenu(owner, null, true);
                return true;
            default:
                return activeId != -1;
        }
    }

    /** The reflowed text's form: the page lies offsetY below the view's top, the text padding in. */
    public final boolean onTouch(MotionEvent event, int padding, float offsetY, View owner, View pageView, boolean caretFollows, int unused)
    {
        setOffset(padding, -offsetY + padding);
        return onTouch(event, owner, pageView, caretFollows, 0);
    }
}

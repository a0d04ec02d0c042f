/*
 * Wraps SpinnerPro so that the caller's OnItemSelectedListener is reached only through an internal
 * listener that records each reported position, and so that selecting an item whose adapter object
 * is a ClickableItem clicks that item's drop-down view instead of moving the selection. The
 * internal listener is installed either on the adapter, when it is a SelectionListenerAdapter, or
 * on the spinner itself, from both setAdapter and setOnItemSelectedListener. performClick marks a
 * selection as pending and, once per adapter, sizes the drop-down to its widest item. The next
 * onLayout compares the shown position with the recorded one and posts a re-notification if they
 * differ.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

// Spinner that lets ClickableItem entries handle a click themselves and re-notifies
// selection changes that happen during a layout pass after the spinner was clicked.
public class SpinnerProUIOnlyNotify extends SpinnerPro
{
    /**
     * Marker type with no members; an adapter item implementing it is clicked rather than
     * selected, see handleClickableItem.
     */
    public interface ClickableItem {

    }

    /**
     * Last position passed to the caller's listener or set through setSelectionWONotify, and -1
     * until then. onLayout compares against it to find an unreported change, and ClickableItem
     * handling falls back to it.
     */
    private int selectedPosition = -1;
    /**
     * Caller's listener, invoked only from internalItemListener; while it is null, notifications
     * are dropped.
     */
    private OnItemSelectedListener userItemSelectedListener;
    /**
     * True once performClick has entered the drop-down sizing block for the current adapter;
     * setAdapter clears it.
     */
    private boolean dropDownMeasured = false;
    /**
     * Set by each performClick and cleared at the end of every onLayout, so only the first layout
     * after a click checks for an unreported selection.
     */
    boolean selectionPending = false;

    public SpinnerProUIOnlyNotify(Context context) {
        super(context);
    }

    public SpinnerProUIOnlyNotify(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerProUIOnlyNotify(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener)
    {
        // Wiring mirrors setAdapter: a SelectionListenerAdapter receives the internal listener and
        // the spinner's own slot is cleared, otherwise the spinner carries it. The caller's
        // listener is only stored here, never installed directly.
        SpinnerAdapter adapter = getAdapter();
        if (adapter instanceof SelectionListenerAdapter) {
            ((SelectionListenerAdapter)adapter).setOnItemSelectedListener(internalItemListener);
            super.setOnItemSelectedListener(null);
        } else
            super.setOnItemSelectedListener(internalItemListener);
        userItemSelectedListener = listener;
    }

    // Set the selection without notifying the onItemSelectedListener
    @Override
    public void setSelectionWONotify(int position)
    {
        // remember the position so that the next layout pass does not report it as a change
        selectedPosition = position;
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position)
    {
        // For a ClickableItem the spinner is set back to selectedPosition instead; e.g. with item
        // 2 shown and item 5 clickable, setSelection(5) clicks item 5's view and re-selects 2. If
        // nothing was recorded yet, -1 is what gets passed on.
        if (handleClickableItem(position))
            super.setSelection(selectedPosition);
        else
            super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate)
    {
        // Same rule as setSelection(int), keeping the animate flag.
        if (handleClickableItem(position))
            super.setSelection(selectedPosition, animate);
        else
            super.setSelection(position, animate);
    }

    /**
     * Returns true only when an adapter exists and its object at position is a ClickableItem. It
     * then builds a fresh drop-down view with no convert view or parent and fires its click, so
     * the effect comes from whatever click listener the adapter put on that view.
     */
    private boolean handleClickableItem(int position) {
        final SpinnerAdapter adapter = getAdapter();
        if (adapter == null)
            return false;
        if (adapter.getItem(position) instanceof ClickableItem) {
            View dropDownView = adapter.getDropDownView(position, null, null);
            dropDownView.performClick();
            return true;
        }
        return false;
    }

    /**
     * Lets the anonymous listener below reach the spinner, since this inside it refers to the
     * listener.
     */
    protected SpinnerProUIOnlyNotify getInstance()
    {
        return SpinnerProUIOnlyNotify.this;
    }

    /**
     * Stores each reported position in selectedPosition before forwarding, which is what stops
     * onLayout from reporting the same position a second time.
     */
    private OnItemSelectedListener internalItemListener = new OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // called without a parent from notifySelectionRunnable
            if (parent == null)
            {
                // The spinner stands in as the parent handed to the caller's listener;
                // onDetachedFromWindow is then run on it and the position is re-applied through
                // this class's setSelection, so a ClickableItem there is clicked.
                parent = getInstance();
                ((SpinnerProUIOnlyNotify) parent).onDetachedFromWindow();
                setSelection(position);
            }

            selectedPosition = position;
            if (userItemSelectedListener != null)
                userItemSelectedListener.onItemSelected(parent, view, position, id);
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            if (userItemSelectedListener != null)
                userItemSelectedListener.onNothingSelected(parent);
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The superclass lays out first, so the position compared below is the one this pass
        // settled on.
        super.onLayout(changed, left, top, right, bottom);

        // if there is a pending selection change, notify the internal item selected listener when the selection was changed
        if (selectionPending && selectedPosition != getSelectedItemPosition() && isEnabled())
            post(notifySelectionRunnable);

        // Cleared whether or not anything was posted; e.g. recorded 1, shown 3 and enabled posts
        // one notification, and later layouts without a new click post none.
        selectionPending = false;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Lets the next performClick run the sizing block again; a width cached in dropDownWidth
        // is still reused there.
        dropDownMeasured = false;
        if (adapter instanceof SelectionListenerAdapter) {
            ((SelectionListenerAdapter) adapter).setOnItemSelectedListener(internalItemListener);
            super.setOnItemSelectedListener(null);
        } else
            super.setOnItemSelectedListener(internalItemListener);
        // Listener wiring is finished before the new adapter is handed to the superclass.
        super.setAdapter(adapter);
    }

    @Override
    public boolean performClick() {
        // Set before any early return, so the layout that follows every click checks for an
        // unreported change.
        selectionPending = true;
        try
        {
            // Sizing runs at most once per adapter: the flag is set before anything can fail, so
            // an exception swallowed below also stops later attempts.
            if (!dropDownMeasured) {
                dropDownMeasured = true;
                SpinnerAdapter adapter = getAdapter();
                // Only an AutoWidthAdapter is sized, and only from Jelly Bean on; any other
                // adapter opens with the default width.
                if (null == adapter || !(adapter instanceof AutoWidthAdapter)
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    return super.performClick();
                }

                Drawable popupBackground = getPopupBackground();
                Context context = getContext();
                int calculatedWidth = 0;

                if (null == adapter) {
                    return super.performClick();
                }

                // -1 means the width has not been measured yet
                if (dropDownWidth != -1) {
                    // A previously computed width is reused without measuring items again.
                    calculatedWidth = dropDownWidth;
                } else {
                    // unspecified specs for measuring
                    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                    int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

                    // temporary properties
                    View view = null;
                    int type;
                    int currentType = 0;
                    int width = 0;

                    int start = 0;
                    // Every item is measured; the returned view is reused as convert view only
                    // while the view type stays the same, and a type change resets it to null so
                    // the adapter builds a matching view.
                    int count = adapter.getCount();

                    int end = count;

                    for (int i = start; i < end; i++) {
                        // get view type, so we can recycle correctly
                        type = adapter.getItemViewType(i);
                        if (type != currentType) {
                            view = null;
                            currentType = type;
                        }

                        view = adapter.getDropDownView(i, view, this);
                        // Items returned without layout params get wrap_content on both axes
                        // before being measured.
                        if (view.getLayoutParams() == null) {
                            view.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                        }

                        // measure item view
                        view.measure(widthMeasureSpec, heightMeasureSpec);
                        width = Math.max(width, view.getMeasuredWidth());
                    }

                    if (null != popupBackground) {
                        // getPadding fills backgroundPadding in place; left and right padding
                        // widen the result.
                        popupBackground.getPadding(backgroundPadding);
                        width += backgroundPadding.left + backgroundPadding.right;
                    }

                    // never wider than the screen in either orientation
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay();
                    Rect screenRect = new Rect();
                    display.getRectSize(screenRect);
                    // Example: widest item 900 plus 16 on each side is 932 on a 1080×1920 screen,
                    // giving min(932, 1080, 1920) = 932; a 1200-wide item gives 1080, and on a
                    // 1920×1080 screen also 1080.
                    calculatedWidth = Math.min(Math.min(width, screenRect.width()), screenRect.height());
                    // Cached for later clicks and later adapters.
                    dropDownWidth = calculatedWidth;
                }
                // The width is applied before the click reaches the superclass below.
                this.setDropDownWidth(calculatedWidth);
            }
        } catch (Throwable ex) {
            //do nothing
        }
        // Reached after sizing, after skipped or failed sizing, and on every later click.
        return super.performClick();
    }

    /**
     * Posted from onLayout; it reads the selection when it runs, not when posted, and a null
     * parent marks the call as coming from here.
     */
    private Runnable notifySelectionRunnable = new Runnable() {
        @Override
        public void run() {
            internalItemListener.onItemSelected(null, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
        }
    };

}

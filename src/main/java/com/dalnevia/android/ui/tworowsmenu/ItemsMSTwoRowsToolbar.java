/*
 * A horizontally scrolling toolbar that turns Menu2 menus into rows of buttons stacked in a
 * vertical container, showing one row at a time. addMenu asks bindMenuItem for each item's view,
 * stores the view in an ItemTag on the item, and once every item and nested sub-menu has finished
 * it refreshes the row. updateItemView and applyMenuItems then keep the views in step with item
 * state, focus order and separator visibility. Clicks go through onClick and dispatchItemClick to
 * proxyListener, which forwards to the special menu's listener when one is set and otherwise to
 * the main listener. dispatchTouchEvent adds press-and-hold tooltips for ToggleButtonWithTooltip
 * views, and draw fades the scrolled-off edges into the background color.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.ContextUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.buttons.ButtonStyle;
import com.dalnevia.android.ui.buttons.CheckedButtonFactory;
import com.dalnevia.android.ui.buttons.MenuItemButton;
import com.dalnevia.android.ui.menu.Menu2;
import com.dalnevia.android.ui.menu.MenuItem2;
import com.dalnevia.android.ui.tworowsmenu.HideManager.OutsideTouchListener;
import com.dalnevia.android.ui.tworowsmenu.ToolbarMenu.MenuListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click and long-click listener for its own item views, and as a NestedMenuView it can
 * also serve as a nested menu view inside another row.
 */
public class ItemsMSTwoRowsToolbar extends HorizontalScrollView implements android.view.View.OnClickListener,
        android.view.View.OnLongClickListener, RowContainer, NestedMenuView {
    /**
     * Per-item record stored on each MenuItem2 through setTag; updateItemView and applyMenuItems
     * read it back to find the item's view, and a null tag means the item has not been bound yet
     * and is skipped.
     */
    static final class ItemTag
    {
        /**
         * Optional extra view whose visibility updateItemView makes follow the item's visibility
         * when it is set.
         */
        ImageView iconView;
        ArrayAdapter adapter;
        PopupWindow popupWindow;
        /**
         * The view created for the item; for a separator this is the view wrapped in PropertyFlags
         * rather than a direct child of the row.
         */
        View view;
        /** The separator shown before the item's tab. */
        View separator;
    }

    static ItemTag createItemTag()
    {
        return new ItemTag();
    }


    private OutsideTouchListener outsideHideManager = null;

    /**
     * Redraws and relayouts the toolbar, the rows container and its first child; scheduleUpdate
     * posts it so that a burst of state changes costs one pass.
     */
    private Runnable invalidateRunnable = new Runnable() {
        public void run() {
            invalidate();

            if (rowsContainer != null) {
                rowsContainer.invalidate();
                View child = rowsContainer.getChildAt(0);
                if (child != null) {
                    child.invalidate();
                    child.requestLayout();
                } else rowsContainer.requestLayout();
            }

            requestLayout();
        }
    };

    /**
     * The manager is called on each ACTION_DOWN and ACTION_UP seen by onTouchEvent; null turns
     * that off.
     */
    public void setOutsideHideManager(
            OutsideTouchListener hideManager) {
        outsideHideManager = hideManager;
    }

    /**
     * Scratch rectangle reused by draw for both the left and the right fade band, so no rectangle
     * is allocated per frame.
     */
    RectF leftClipRect = new RectF();
    /**
     * Paints fade bands over the content after normal drawing. The left band appears only when
     * scrolled away from the start, and the right band only when the scroll does not end exactly
     * at the rows container's width. Each band is half the canvas height wide, so a 48 px high
     * toolbar gets 24 px bands. Nothing is painted until addMenu has taken a non-zero
     * backgroundColor from a ColorDrawable background.
     */
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        try {
            if (backgroundColor == 0 || leftFadeGradient == null || rightFadeGradient == null
                    || leftClipRect == null || fadePaint == null) return;
            fadePaint.setColor(backgroundColor);
            fadePaint.setStyle(Paint.Style.FILL);
            fadePaint.setAntiAlias(true);

            float radius = canvas.getHeight() / 2.0F;

            if (getScrollX() != 0)
            {
                // contentRect holds the visible window in scrolled coordinates, so the band lands
                // on the visible left edge and not at the content's origin.
                leftClipRect.set(contentRect);
                leftClipRect.right = leftClipRect.left + radius;
                fadePaint.setShader(leftFadeGradient);
                canvas.drawRect(leftClipRect, fadePaint);
            }
            if (getScrollX() + getWidth() != rowsContainer.getWidth())
            {
                leftClipRect.set(contentRect);
                leftClipRect.left = (leftClipRect.right - radius);
                fadePaint.setShader(rightFadeGradient);
                canvas.drawRect(leftClipRect, fadePaint);
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Visible window in scroll coordinates, kept current by onSizeChanged and onScrollChanged and
     * read by draw and updateFadeGradients.
     */
    RectF contentRect = new RectF();
    Paint fadePaint = new Paint();
    /**
     * ARGB color of a ColorDrawable background, captured in addMenu; zero turns the edge fades
     * off.
     */
    private int backgroundColor;

    /**
     * Layout resource used for items that have no action view of their own, read from the view
     * attributes.
     */
    int buttonId;
    /**
     * Drawable resource for separators; zero means separator items add no PropertyFlags to the
     * row.
     */
    int separatorId;
    /**
     * When true, updateItemView dims disabled items to alpha 0.298 instead of leaving them opaque.
     */
    boolean useAlphaForDisable = true;
    /**
     * Chooses whether setViewDrawable puts an icon into a TextView's background (true) or above
     * its text (false).
     */
    boolean centerButtonDrawable = false;

    int scrollBackgroundId;
    /**
     * When non-zero, applyIconDrawable layers this drawable under every icon.
     */
    int buttonBackgroundId;

    private LinearGradient leftFadeGradient;
    private LinearGradient rightFadeGradient;
    /**
     * Wall-clock time of the last touch seen by onTouchEvent, returned by
     * getLastTouchEventTimeStamp.
     */
    private long lastTouchEventTime;

    /**
     * Reset to false on each ACTION_DOWN that schedules a tooltip; while it is false, UP or CANCEL
     * removes a pending tooltip runnable.
     */
    protected boolean longPressPending;

    /**
     * Pending delayed tooltip runnable; while it is non-null, a new ACTION_DOWN schedules no
     * further runnable.
     */
    protected Runnable longPressRunnable;

    /**
     * Raw screen X of the ACTION_DOWN that scheduled the tooltip, compared against touchSlop on
     * ACTION_MOVE.
     */
    int touchDownX;

    /**
     * selectRow, showSpecialMenu and showSubMenuRow drive this animator; without it selectRow
     * makes the view visible directly.
     */
    public void setToolbar(ToolbarAnimator toolbarAnimator) {
        toolbar = toolbarAnimator;
    }

    /**
     * Lets updateItemView apply an action only to views that accept it; applyMenuItems uses it to
     * reapply icons to text and image views.
     */
    public static abstract interface ItemActionCallback {
        public abstract void performAction(View view, MenuItem item);
        public abstract boolean accepts(View view);
    }

    private ToolbarAnimator toolbar;
    /**
     * Nested views created for sub-menu items; the listener, hidden ids and reset are forwarded to
     * each of them.
     */
    private List<NestedMenuView> subMenuViews;
    /**
     * Vertical container with one row per addMenu call; the value addMenu returns is a child index
     * into it.
     */
    LinearLayout rowsContainer;
    /**
     * The row shown now, set by selectRow; null until a row has been selected.
     */
    LinearLayout currentRow;
    /**
     * Main menu searched by onClick and hideMenuItems; only setMenu sets it.
     */
    Menu2 menu;

    /**
     * Minimum time in ms between the end of one dispatched click and the next one, for items not
     * in hiddenItemIds.
     */
    private static long DEFAULT_DELAY = 300L;

    /**
     * Uptime taken just before the last dispatched click callback; together with sLastShowTime it
     * brackets that callback. Both fields are static, so every toolbar instance shares them.
     */
    private static long sLastPressTime;
    private static long sLastShowTime;

    /**
     * Decides which item views receive click listeners and icon drawables.
     */
    public static boolean isTextOrImage(View view) {
        return (view instanceof TextView) || (view instanceof ImageView);
    }

    /**
     * Accepts null and changes the visibility only when the view is not already GONE; showView
     * below follows the same rule for VISIBLE.
     */
    public static void hideView(View view) {
        if ((view != null) && (view.getVisibility() != View.GONE)) {
            view.setVisibility(View.GONE);
        }
    }

    public static void showView(View view) {
        if ((view != null) && (view.getVisibility() != View.VISIBLE)) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the adapter in a focusable popup below anchor, shifted down by yoff. The list is as
     * wide as the widest row plus 5%, and the popup adds the background's padding: a widest row of
     * 200 px with 8 px padding on each side gives 210 + 16 = 226 px. Picking a row dismisses the
     * popup before listener is called. Any exception is logged and null is returned instead of a
     * popup.
     */
    public final PopupWindow showDropdown(View anchor,
                                          ListAdapter adapter, final AdapterView.OnItemClickListener listener, int yoff) {
        try {
            Drawable buttonDrawable = this.getContext().getResources().getDrawable(R.drawable.ms_anchored_popup_background);

            final PopupWindow popup;
            DropdownListView listView = new DropdownListView(getContext());
            listView.setAdapter(adapter);

            ViewGroup.LayoutParams lParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Every adapter row is built and measured here, so the cost grows with the size of the
            // adapter.
            final int maxWidth = measureMaxWidth(getContext(), adapter);
            lParams.width = ((int) (maxWidth * 1.05D));

            listView.setLayoutParams(lParams);
            listView.setDividerHeight(0);
            listView.setDivider(null);
            popup = new PopupWindow(listView);
            // Lets the list dismiss its own popup when the configuration changes.
            listView.popupWindow = popup;
            popup.setFocusable(true);
            popup.setBackgroundDrawable(buttonDrawable);
            Rect padding = new Rect();
            buttonDrawable.getPadding(padding);
            popup.setWidth(lParams.width + padding.left + padding.right);
            popup.setHeight(LayoutParams.WRAP_CONTENT);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The popup is dismissed before the listener runs, so it is gone even if the
                    // listener throws.
                    popup.dismiss();
                    if (listener != null)
                        listener.onItemClick(parent, view, position, id);
                }
            });

            popup.showAsDropDown(anchor, 0, yoff);
            return popup;
        } catch (Exception e) {
            UiUtils.logException(e);
        }
        return null;

    }

    /**
     * Returns the largest unconstrained measured width over all adapter rows, or 0 for an empty
     * adapter. The previous row view is passed back as the convert view so the adapter can reuse
     * it, and a throwaway FrameLayout serves as the parent.
     */
    private static int measureMaxWidth(Context context, Adapter adapter) {
        FrameLayout tempDummyParent = new FrameLayout(context);
        int maxWidth = 0;
        View view = null;

        for (int i = 0, size = adapter.getCount(); i < size; i++) {
            view = adapter.getView(i, view, tempDummyParent);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural size.
            view.measure(0, 0);
            int width = view.getMeasuredWidth();

            if (width > maxWidth)
                maxWidth = width;

        }
        return maxWidth;
    }

    public ItemsMSTwoRowsToolbar(Context context) {
        super(context);
        // Only the constructors that take an AttributeSet call readAttributes, so this one leaves
        // rowsContainer null, and addMenu and selectRow depend on it.
        initView();
    }

    public ItemsMSTwoRowsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        readAttributes(context, attrs);
    }

    public ItemsMSTwoRowsToolbar(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        initView();
        readAttributes(context, attrs);
    }

    DisplayMetrics displayMetrics;

    /**
     * Setup shared by all constructors: caches the display metrics and the scaled touch slop and
     * creates the list of sub-menu views.
     */
    private void initView() {
        displayMetrics = new DisplayMetrics();
        setFocusable(false);
        ((WindowManager) this.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(this.displayMetrics);
        setHorizontalScrollBarEnabled(false);
        this.touchSlop = ViewConfiguration.get(getContext())
                .getScaledTouchSlop();
        this.subMenuViews = new ArrayList<NestedMenuView>();
        // Both click timestamps start at the same instant, so the intercept window in
        // onInterceptTouchEvent covers only that instant until a click is dispatched; being
        // static, they are reset by each new instance.
        sLastShowTime = sLastPressTime = SystemClock.uptimeMillis();
    }

    /**
     * Reads resource ids and flags from the MSTwoRowsToolbar styleable; ids default to 0 and flags
     * keep their field values. It then replaces any children with a fresh vertical rowsContainer,
     * which every later row is added to.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MSTwoRowsToolbar);
        this.buttonId = a.getResourceId(
                R.styleable.MSTwoRowsToolbar_mstrt_buttonId, 0);
        this.separatorId = a.getResourceId(
                R.styleable.MSTwoRowsToolbar_mstrt_separatorId, 0);

        this.scrollBackgroundId = a.getResourceId(
                R.styleable.MSTwoRowsToolbar_mstrt_scrollBg, 0);
        this.animationId = a.getResourceId(
                R.styleable.MSTwoRowsToolbar_mstrt_animation, 0);
        this.useAlphaForDisable = a.getBoolean(
                R.styleable.MSTwoRowsToolbar_mstrt_useAlphaForDisable,
                this.useAlphaForDisable);

        this.centerButtonDrawable = a.getBoolean(
                R.styleable.MSTwoRowsToolbar_mstrt_centerButtonDrawable,
                this.centerButtonDrawable);
        this.buttonBackgroundId = a.getResourceId(
                R.styleable.MSTwoRowsToolbar_mstrt_buttonBackgroundId, 0);
        a.recycle();
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        removeAllViews();

        this.rowsContainer = ((LinearLayout) layoutInflater.inflate(
                R.layout.mstrt_linear_layout, this, false));
        this.rowsContainer.setOrientation(LinearLayout.VERTICAL);

        addView(rowsContainer);
    }

    @Override
    public void setListener(MenuListener listener) {
        // Sub-menu views get proxyListener rather than listener, so their events follow the same
        // special-menu routing as this view's events.
        this.listener = listener;
        for (int i = 0, count = this.subMenuViews.size(); i < count; i++)
            this.subMenuViews.get(i).setListener(proxyListener);
    }

    int animationId;

    /**
     * List shown by showDropdown; on a configuration change it dismisses the popup it belongs to.
     */
    private final class DropdownListView extends ListView
    {
        PopupWindow popupWindow = null;

        public DropdownListView(Context context) {
            super(context);
        }

        protected final void onConfigurationChanged(Configuration newConfig)
        {
            super.onConfigurationChanged(newConfig);
            if (popupWindow != null) popupWindow.dismiss();
        }

    }

    /**
     * Temporary menu set by showSpecialMenu; while it is non-null it takes precedence in refresh
     * and in proxyListener routing, and showSubMenuRow clears it.
     */
    Menu2 specialMenu;
    MenuListener specialListener;

    MenuListener listener;

    /**
     * Each callback goes to specialListener when one is set and otherwise to listener, never to
     * both; with neither set the call is dropped.
     */
    MenuListener proxyListener = new MenuListener() {

        public final void onItemSelected(MenuItem item, View view) {
            if (specialListener != null)
                specialListener.onItemSelected(item, view);
            else if (ItemsMSTwoRowsToolbar.this.listener != null)
                ItemsMSTwoRowsToolbar.this.listener.onItemSelected(item, view);
        }

        public final void onMenuCreated(Menu menu, int rowIdx) {
            if (specialListener != null)
                specialListener.onMenuCreated(menu, rowIdx);
            else if (ItemsMSTwoRowsToolbar.this.listener != null)
                ItemsMSTwoRowsToolbar.this.listener.onMenuCreated(menu, rowIdx);
        }

        public final void onMenuPrepared(Menu menu) {
            if (specialListener != null)
                specialListener.onMenuPrepared(menu);
            else if (ItemsMSTwoRowsToolbar.this.listener != null)
                ItemsMSTwoRowsToolbar.this.listener.onMenuPrepared(menu);
        }

        public final void onMenuClosed(Menu menu) {
            if (specialListener != null)
                specialListener.onMenuClosed(menu);
            else if (ItemsMSTwoRowsToolbar.this.listener != null)
                ItemsMSTwoRowsToolbar.this.listener.onMenuClosed(menu);
        }

        public final void onShown() {
            if (specialListener != null)
                specialListener.onShown();
            else if (ItemsMSTwoRowsToolbar.this.listener != null)
                ItemsMSTwoRowsToolbar.this.listener.onShown();
        }

        public final void onHidden() {
            if (specialListener != null)
                specialListener.onHidden();
            else if (ItemsMSTwoRowsToolbar.this.listener != null)
                ItemsMSTwoRowsToolbar.this.listener.onHidden();
        }

        public void onMenuUpdated(Menu menu) {
            if (specialListener != null)
                specialListener.onMenuUpdated(menu);
            else if (ItemsMSTwoRowsToolbar.this.listener != null)
                ItemsMSTwoRowsToolbar.this.listener.onMenuUpdated(menu);
        }
    };

    /**
     * Inserts into the row shown now, so a row must have been selected first.
     */
    public final synchronized void addViewAt(View view, int index) {
        currentRow.addView(view, index);
    }

    private Rect tempRect = new Rect();
    private int[] locationBuffer = new int[2];

    /**
     * Reports the change through proxyListener before applying it: VISIBLE gives onShown, and both
     * INVISIBLE and GONE give onHidden. Setting the current value again reports nothing. A
     * listener exception is logged and the visibility still changes.
     */
    public void setVisibility(int visibility) {
        if (visibility != getVisibility()) {
            if (proxyListener != null)
                try {
                    if (visibility == 0)
                        proxyListener.onShown();
                    else proxyListener.onHidden();
                } catch (Exception e) {
                    UiUtils.logException(e);
                }
            super.setVisibility(visibility);
        }
    }

    /**
     * Returns a new ToolbarActionMode bound to this toolbar on every call.
     */
    public final ActionMode startActionMode(
            ActionMode.Callback callbacks, CharSequence title) {
        return new ToolbarActionMode(callbacks, title, this);
    }

    /**
     * Holds the negation of setAllItemsEnabled's argument and is passed to updateItemView as
     * hasExtraEnabledIds, where true disables and dims every item.
     */
    boolean allItemsEnabled;

    public void setAllItemsEnabled(boolean disableAll) {
        // setAllItemsEnabled(false) stores true, so the next applyMenuItems disables every item;
        // setAllItemsEnabled(true) leaves each item's own enabled state in charge.
        allItemsEnabled = (!disableAll);
    }

    /**
     * The fade rectangle and the gradients depend on width and height, so both are rebuilt
     * whenever the size changes.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (contentRect == null) contentRect = new RectF();
        int scrX = getScrollX();
        int scrY = getScrollY();
        contentRect.set(scrX, scrY, scrX + getWidth(), scrY + getMeasuredHeight());
        updateFadeGradients();
    }

    /**
     * The gradients use absolute canvas coordinates, so they are rebuilt on every scroll to follow
     * the visible window.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (contentRect == null) contentRect = new RectF();
        contentRect.set(l, t, l + getWidth(), t + getMeasuredHeight());
        updateFadeGradients();
    }

    /**
     * Builds the two edge gradients over contentRect. Each is half the measured height wide and
     * runs between backgroundColor and the same color made fully transparent. Masking with
     * 0xFFFFFF clears the alpha byte, so 0xFF336699 becomes 0x00336699. Each gradient starts one
     * pixel before its band and ends one pixel after it, so the band lies within a single repeat
     * of the REPEAT tiling. Nothing is built while backgroundColor is zero.
     */
    private void updateFadeGradients()
    {
        try {
        if (backgroundColor == 0) return;

        int scrColor = backgroundColor & 0xFFFFFF;

        float radius = getMeasuredHeight() / 2.0F;

        RectF rect = new RectF();
        rect.set(contentRect);
        rect.right = (rect.left + radius);

        leftFadeGradient = new LinearGradient(rect.left - 1.0F, rect.centerY(), rect.right + 1.0F, rect.centerY(), backgroundColor, scrColor, Shader.TileMode.REPEAT);

        rect.set(contentRect);
        rect.left = (rect.right - radius);
        rightFadeGradient = new LinearGradient(rect.left - 1.0F, rect.centerY(), rect.right + 1.0F, rect.centerY(), scrColor, backgroundColor, Shader.TileMode.REPEAT);
        } catch (Exception _ex) {
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach switches the view back to a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Sets the main menu used for click lookup and for hideMenuItems; addMenu does not set it.
     */
    protected void setMenu(Menu2 menu) {
        this.menu = menu;
    }

    /**
     * Builds one hidden row for menu2 and returns its index in rowsContainer, which setItemsRow
     * and selectRow accept. Item views are delivered through callbacks and added as those
     * complete. A counter that starts at the item count is decreased once per item and once per
     * completed nested sub-menu, and at zero doneAction runs and refreshItems updates the row. A
     * menu with no items never counts down, so doneAction does not run.
     */
    public final synchronized int addMenu(final Menu2 menu2, final Runnable doneAction, Collection<Integer> extraEnabledIds) {
        Context ctx = getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        MenuItemButton viewFactory = new MenuItemButton(ctx);
        final CheckedButtonFactory styledDropdownFactory = new CheckedButtonFactory(ctx);
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.mstrt_linear_layout, rowsContainer, false);
        row.setBaselineAligned(false);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each call refreshes the fade color from the current background when that background is a
        // plain ColorDrawable.
        if (scrollBackgroundId != 0) row.setBackgroundResource(scrollBackgroundId);
        Drawable scrollBg = getBackground();
        if (scrollBg instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable)scrollBg).getColor();
        }

        // Loaded once per row and shared by every separator in it.
        final Drawable separatorDrawable = (separatorId == 0) ? null : ctx.getResources().getDrawable(separatorId);

        final int numItems = menu2.size();
        // Example: three items, one of them with a nested sub-menu, count 3, then 4 when the
        // sub-menu starts, then 0 after three item callbacks and one nested completion.
        final AtomicInteger count = new AtomicInteger(numItems);

        // Runs the caller's action first and then refreshes every item in menu2, so the views pick
        // up visibility, enabled and checked state.
        Runnable actualDoneAction = new Runnable() {

            public void run() {
                if (doneAction != null) doneAction.run();
                refreshItems(menu2);
            }
        };

        boolean xmlBased = false;
        for (int i = 0; i < numItems; i++) {
            final MenuItem2 item = menu2.getItemAt(i);
            // a separator that directly follows a listed item is built the same way
            xmlBased = extraEnabledIds.contains(item.getItemId())
                    || (xmlBased && (item.getItemId() == R.id.separator));
            // Listed items are built by CheckedButtonFactory and hand ItemIdSets.FALLBACK_IDS to
            // their sub-menus instead of the caller's ids. Example with ids A (listed), separator,
            // separator, B: the flag runs true, true, true, false.
            Collection<Integer> extraEnabledIds2 = xmlBased ? ItemIdSets.FALLBACK_IDS : extraEnabledIds;

            // Final copies of per-iteration values, so the anonymous listener below can capture
            // them.
            final AtomicInteger count2 = count;
            final Runnable actualDoneAction2 = actualDoneAction;
            final Collection<Integer> extraEnabledIds3 = extraEnabledIds2;

            final boolean isXmlBased = xmlBased;

            final LinearLayout row2 = row;
            final Context ctx2 = ctx;

            // All changes to the row happen inside this callback, so a view joins the row only
            // when its callback runs.
            bindMenuItem(item, ctx, isXmlBased ? styledDropdownFactory : viewFactory, row, buttonId, new AsyncLayoutInflater.OnInflateFinishedListener() {
                public void onInflateFinished(View view, int index, ViewGroup parent) {
                    // Only a view that is itself a NestedMenuView receives the sub-menu; any other
                    // view for a sub-menu item is added as a plain button.
                    if (item.hasSubMenu()) {
                        if (view instanceof NestedMenuView) {
                            NestedMenuView subMenuView = (NestedMenuView)view;
                            // The count is raised before the nested addMenu starts, so this row
                            // cannot finish before the nested row does.
                            count2.incrementAndGet();
                            subMenuView.setListener(proxyListener);
                            subMenuViews.add(subMenuView);
                            subMenuView.addHiddenIds(hiddenItemIds);
                            subMenuView.addMenu((Menu2)item.getSubMenu(), new Runnable()
                            {
                                public void run()
                                {
                                    countDownAndRun(count2, actualDoneAction2);
                                }
                            }, extraEnabledIds3);
                        }
                    }

                    ItemTag tag = createItemTag();
                    tag.view = view;

                    // Separator views are enabled but not focusable, and they reach the row only
                    // wrapped in PropertyFlags, which applyMenuItems later shows or hides; without
                    // a separator drawable nothing is added for them.
                    if (item.getItemId() == R.id.separator) {
                        view.setEnabled(true);
                        view.setFocusable(false);
                        if (separatorDrawable != null)
                        {
                            PropertyFlags flags = new PropertyFlags(ctx2, separatorDrawable, view);
                            row2.addView(flags);
                        }
                    } else {
                        if (ItemsMSTwoRowsToolbar.isTextOrImage(view)) {
                            view.setOnLongClickListener(ItemsMSTwoRowsToolbar.this);
                            view.setOnClickListener(ItemsMSTwoRowsToolbar.this);
                            applyIconDrawable(view, item.getIcon());
                        }
                        // The view id is the item id, which onClick uses to find the item again.
                        view.setId(item.getItemId());
                        row2.addView(view);
                    }
                    if (item.isVisible()) ViewUtils.show(view);
                    else
                        ViewUtils.hide(view);
                    // The tag is stored only once the view exists, so updateItemView skips items
                    // whose view has not arrived yet.
                    item.setTag(tag);
                    countDownAndRun(count2, actualDoneAction2);
                }
            });

        }

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-2, -2);

        // New rows start hidden; selectRow shows one of them at a time.
        hideView(row);
        // refresh reads this tag to find the menu of the row shown now.
        row.setTag(menu2);
        rowsContainer.addView(row, lp);

        updateFadeGradients();

        if (animationId != 0) {
            row.startAnimation(AnimationUtils.loadAnimation(ctx, animationId));
        }

        // Index of the row just appended, e.g. 0 for the first addMenu call and 2 for the third.
        return rowsContainer.getChildCount() - 1;
    }

    /**
     * Runs doneAction only on the call that brings the count to exactly zero; later calls take it
     * below zero and run nothing. The atomic decrement keeps this exact if callbacks arrive on
     * different threads.
     */
    public static void countDownAndRun(AtomicInteger count, Runnable doneAction)
    {
        if (count.decrementAndGet() == 0)
        {
            doneAction.run();
        }

    }

    public void hide() {
        if (getVisibility() == View.GONE) return;
        // The superclass setVisibility is used so that onHidden is reported only once, by the
        // call below.
        super.setVisibility(0x8);
        if (this.proxyListener != null)
            try {
                this.proxyListener.onHidden();
            } catch (Exception e) {
                UiUtils.logException(e);
            }
    }

    /**
     * With invokeListener true, onShown is reported before the visibility check; the setVisibility
     * call below goes through this class's override, which also reports onShown when the view was
     * not visible.
     */
    public void show(boolean invokeListener) {
        if ((this.proxyListener != null) && (invokeListener)) {
            try {
                this.proxyListener.onShown();
            } catch (Exception e) {
                UiUtils.logException(e);
            }
        }
        if (getVisibility() == View.VISIBLE) return;
        setVisibility(View.VISIBLE);
    }

    protected final void scheduleUpdate() {
        // Removing the pending runnable first restarts the 20 ms delay, so a burst of calls yields
        // one invalidate-and-layout pass 20 ms after the last call.
        removeCallbacks(this.invalidateRunnable);
        postDelayed(this.invalidateRunnable, 20L);
    }

    /**
     * Entry point for clicks on item views. When ContextUtils reports the view as disabled, a
     * compound button is flipped back, which undoes the toggle the click already made, and nothing
     * is dispatched. Otherwise the id is looked up first in the main menu, routed through
     * proxyListener, and then in the special menu, routed to specialListener. An id found in
     * neither menu unchecks a compound button. Exceptions are logged.
     */
    public void onClick(View view) {
        if (!ContextUtils.isEnabled(view)) {
            if (view instanceof CompoundButton) {
                CompoundButton compoundButton = (CompoundButton) view;
                compoundButton.setChecked(!compoundButton.isChecked());
            }
            return;
        }

        try {
            if (!isEnabled()) return;

            if (isTextOrImage(view)) {
                final int id = view.getId();
                // Requires setMenu to have run; with a null menu this line throws, and the catch
                // below logs it.
                MenuItem2 menuItem = menu.findItemById(id);
                if (menuItem != null)
                    dispatchItemClick(menuItem, view, proxyListener, hiddenItemIds, this);
                else {
                    if (specialMenu != null) menuItem = specialMenu.findItemById(id);
                    if (menuItem != null)
                        dispatchItemClick(menuItem, view, specialListener, hiddenItemIds, this);
                    else if (view instanceof CompoundButton)
                        ((CompoundButton) view).setChecked(false);
                }
            }
        } catch (Exception e) {
            UiUtils.logException(e);
        }
    }

    protected final void refreshItems(Menu2 menu2) {
        // Non-forced update, so titles are rewritten only for items whose title changed.
        applyMenuItems(menu2, false);
    }

    /**
     * Applies item state to the sub-menus of the main menu: all of them when index is 0, otherwise
     * only the sub-menu of the item whose id equals index. The special menu, if any, is applied
     * afterwards. anchoredMenus is passed on as the force flag that rewrites every title.
     */
    private void hideMenuItems(int index, boolean anchoredMenus) {
        final Menu2 menu1 = this.menu;
        if (this.menu == null) return;
        int menuItemCount = menu1.size();

        for (int i = 0; i < menuItemCount; i++) {
            MenuItem2 menuItem = menu1.getItemAt(i);
            if ((index == 0) || (menuItem.getItemId() == index)) {
                if (menuItem.hasSubMenu())
                    applyMenuItems((Menu2) menuItem.getSubMenu(), anchoredMenus);
            }
        }
        hideSpecialMenu(anchoredMenus);
    }

    private static void setNextFocusLeft(View view1, View view2) {
        if ((view1 == null) || (view2 == null)) return;
        view1.setNextFocusLeftId(view2.getId());
    }

    private static void setNextFocusRight(View view1, View view2) {
        if ((view1 == null) || (view2 == null)) return;
        view1.setNextFocusRightId(view2.getId());
    }

    /**
     * Updates every item view of menu3, rebuilds the focus links between its visible focusable
     * items, and then tidies the separators in currentRow. Focus links follow menu order. The
     * separator pass works on currentRow, which need not be the row built from menu3.
     */
    private void applyMenuItems(Menu2 menu3, boolean anchoredMenus) {
        int size = menu3.size();
        ItemActionCallback setDrawableAction = new ItemActionCallback() {
            public void performAction(View view, MenuItem item) {
                applyIconDrawable(view, item.getIcon());
            }

            public boolean accepts(View view) {
                return isTextOrImage(view);
            }
        };
        for (int i = 0; i < size; i++) {
            final MenuItem2 item = menu3.getItemAt(i);
            // allItemsEnabled and allItemsFocusable go in as the disable-all flags, and
            // anchoredMenus goes in as force.
            updateItemView(item, useAlphaForDisable, setDrawableAction, allItemsEnabled, allItemsFocusable, anchoredMenus);
        }

        View firstVisibleChild = null;
        View lastVisibleChild = null;
        View previousVisibleChild = null;

        for (int i = 0; i < size; i++) {
            final MenuItem2 item = menu3.getItemAt(i);
            ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();
            // Nested menu views count as focus targets even when they are not focusable
            // themselves, because linkFocus reaches into their rows.
            boolean visible = (tag != null) && (tag.view != null) && (tag.view.getVisibility() == View.VISIBLE) && (((tag.view instanceof NestedMenuView))
                    || (tag.view.isFocusable()));
            if ((visible) && (previousVisibleChild == null)) {
                firstVisibleChild = tag.view;
                previousVisibleChild = firstVisibleChild;
            } else {
                if (visible) {
                    lastVisibleChild = tag.view;
                    linkFocus(previousVisibleChild, lastVisibleChild);
                    previousVisibleChild = lastVisibleChild;
                }
            }
        }

        // wrap focus around from the last visible item to the first
        linkFocus(lastVisibleChild, firstVisibleChild);

        boolean firstVisibleCleared = false;
        boolean lastVisibleCleared = false;

        // Three passes over currentRow's children. The first keeps only the first separator in
        // each run that no visible non-separator view breaks. The next two hide separators before
        // the first and after the last visible non-separator. Example with sep, A, sep, sep, B
        // gone, sep, C, sep: the first pass leaves separators shown at 0, 2 and 7, and the edge
        // passes hide 0 and 7, leaving A, sep, C.
        if (currentRow != null) {
            size = currentRow.getChildCount();
            View lastView = null;
            int i;
            for (i = 0; i < size; i++) {
                View iView = currentRow.getChildAt(i);
                if ((iView instanceof PropertyFlags)) {
                    if (lastView == null) {
                        showView(iView);
                        lastView = iView;
                    } else {
                        hideView(iView);
                    }
                } else if (iView.getVisibility() == View.VISIBLE) {
                    lastView = null;
                }
            }

            for (i = 0; (i < size) && (firstVisibleCleared == false); i++) {
                View iView = currentRow.getChildAt(i);
                if ((firstVisibleCleared == false) && (((iView instanceof PropertyFlags)))) {
                    hideView(iView);
                } else if (iView.getVisibility() == View.VISIBLE)
                    firstVisibleCleared = true;
            }

            for (i = size - 1; (i >= 0) && (lastVisibleCleared == false); i--) {
                View iView = currentRow.getChildAt(i);
                if ((lastVisibleCleared == false) && (((iView instanceof PropertyFlags)))) {
                    hideView(iView);
                } else if (iView.getVisibility() == View.VISIBLE) {
                    lastVisibleCleared = true;
                }
            }
        }

        // Coalesced redraw, so the visibility changes above take effect in one layout pass.
        scheduleUpdate();
    }

    /**
     * Links view1 as view2's left neighbour for horizontal focus moves. Two plain views are linked
     * directly both ways. A RowContainer on one side gets a link from each of its rows to the
     * other view, and that view links back to row 0. Between two containers, row i links to row i
     * of the other side, and rows beyond the shorter count reuse its last row. Example: 3 rows
     * against 2 rows sends left rows 0, 1 and 2 to right rows 0, 1 and 1.
     */
    public static void linkFocus(View view1, View view2) {
        if ((view1 == null) || (view2 == null)) return;
        boolean isContainer1 = view1 instanceof RowContainer;
        int row1 = 1;
        if (isContainer1)
            row1 = ((RowContainer) view1).getRows();

        boolean isContainer2 = view2 instanceof RowContainer;
        int row2 = 1;
        if (isContainer2) {
            row2 = ((RowContainer) view2).getRows();
        }
        if ((!isContainer1) && (!isContainer2)) {
            setNextFocusRight(view1, view2);
            setNextFocusLeft(view2, view1);
            return;
        }
        int i;
        View child;
        View otherChild;
        if (isContainer1 && !isContainer2) {
            for (i = 0; i < row1; i++) {
                child = ((RowContainer) view1).getRowChild(i);
                setNextFocusRight(child, view2);
                if (i == 0) {
                    setNextFocusLeft(view2, child);
                }
            }
            return;
        }

        if (!isContainer1 && isContainer2) {
            for (i = 0; i < row2; i++) {
                child = ((RowContainer) view2).getRowItem(i);
                setNextFocusLeft(child, view1);
                if (i == 0) {
                    setNextFocusRight(view1, child);
                }
            }
            return;
        }

        otherChild = null;

        for (i = 0; i < row1; i++) {
            child = ((RowContainer) view1).getRowChild(i);
            if (i < row2)
                otherChild = ((RowContainer) view2).getRowItem(i);
            if (otherChild == null) continue;
            setNextFocusRight(child, otherChild);
        }

        child = null;
        for (i = 0; i < row2; i++) {
            if (i < row1)
                child = ((RowContainer) view1).getRowChild(i);
            otherChild = ((RowContainer) view2).getRowItem(i);
            if (child == null) continue;
            setNextFocusLeft(otherChild, child);
        }
    }

    /**
     * Obtains the view for item, sets its title, content description and tooltip text, and then
     * hands it to origCallback. The view comes from the item's action-view layout when one is set,
     * else from its ready-made action view, which is passed on at once with index 0, else from
     * buttonResId through the factory. A title resource id takes precedence over getTitle.
     */
    public static void bindMenuItem(final MenuItem2 item,
                                    final Context ctx, ButtonStyle viewFactory, ViewGroup row, int buttonResId, AsyncLayoutInflater.OnInflateFinishedListener origCallback) {
        final ButtonStyle viewFactory2 = viewFactory;

        final AsyncLayoutInflater.OnInflateFinishedListener callback = origCallback;
        AsyncLayoutInflater.OnInflateFinishedListener callback2 = new AsyncLayoutInflater.OnInflateFinishedListener() {

            public void onInflateFinished(View view, int index, ViewGroup parent) {
                CharSequence title = null;
                if (item.getTitleId() != 0) {
                    title = ctx.getText(item.getTitleId());
                    // A resource title ending in '▼' has that last character shown as the arrow
                    // drawable from MenuItem2.getArrow.
                    if ((title.length() != 0) && (title.charAt(title.length() - 1) == '▼')) {
                        SpannableString sp = new SpannableString(title);

                        // The span covers only the final character.
                        sp.setSpan(new ImageSpan(ctx, MenuItem2.getArrow(ctx), ImageSpan.ALIGN_BASELINE), title.length() - 1, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);


                        title = sp;
                    }
                } else {
                    title = item.getTitle();
                }

                if ((view instanceof TextView)) {
                    TextView tv = (TextView) view;
                    // A ToggleButton displays textOn or textOff instead of its text, so both are
                    // set to the title to keep it the same in either state.
                    if (tv instanceof ToggleButton) {
                        ToggleButton tg = (ToggleButton) tv;
                        tg.setTextOn(title);
                        tg.setTextOff(title);
                    }
                    tv.setText(title);
                    // Views start unchecked here; updateItemView later syncs the checked state
                    // from the item.
                    if (tv instanceof CompoundButton)
                        ((CompoundButton) tv).setChecked(false);
                }
                view.setContentDescription(title);
                if ((view instanceof ToggleButtonWithTooltip)) {
                    CharSequence description = item.getTitleCondensed();
                    // The condensed title becomes the tooltip, with the full title as the fallback
                    // when none is set.
                    if ((description == null) && (title != null))
                        description = title;
                    ((ToggleButtonWithTooltip) view).setTooltipText(description);
                }
                callback.onInflateFinished(view, index, parent);
            }

        };
        final AsyncLayoutInflater.OnInflateFinishedListener callback3 = callback2;
        int actionViewResId = item.getActionViewId();
        if (actionViewResId == 0) {
            View actionView = item.getActionView();

            if (actionView == null)
                viewFactory2.inflateView(buttonResId, row, callback3);
            else callback3.onInflateFinished(actionView, 0, row);

        } else {
            viewFactory2.inflateView(actionViewResId, row, callback3);
        }
    }

    /**
     * Brings one item's view in line with the item: visibility, cleared focus links, enabled
     * state, focusability, icon, premium badge, title, alpha and checked state. It then forwards
     * the disable-all flags to a nested menu view. hasExtraEnabledIds true disables every view,
     * and hasExtraFocusableIds true makes views other than separators and nested views
     * unfocusable. force rewrites the title even when it has not changed. Items without a tag are
     * skipped.
     */
    public static void updateItemView(MenuItem2 item, boolean useAlpha,
                                      ItemActionCallback setDrawableCallback, boolean hasExtraEnabledIds,
                                      boolean hasExtraFocusableIds, boolean force) {
        final ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();
        if (tag == null) return;

        final View view = tag.view;

        boolean visible = view.getVisibility() == View.VISIBLE;

        // Visibility is changed only when it differs, so unchanged items cause no layout request.
        if (visible != item.isVisible()) {
            if (item.isVisible()) showView(view);
            else {
                hideView(view);
            }
        }

        // Old focus links are cleared because applyMenuItems rebuilds them only
        // between items that are currently visible.
        view.setNextFocusDownId(View.NO_ID);
        view.setNextFocusUpId(View.NO_ID);
        view.setNextFocusLeftId(View.NO_ID);
        view.setNextFocusRightId(View.NO_ID);

        if (item.isVisible()) {
            // Computed before anything changes, so the alpha step below can tell whether the
            // enabled state flipped.
            boolean enableStateChanged = view.isEnabled() != item.isEnabled();

            Drawable premiumBadge = null;
            if ((item instanceof MenuItem2)) {
                if (item.hasPremiumBadge) premiumBadge = item.getPremiumBadge();
            }
            boolean iconNeedsUpdate = false;
            // While hasExtraEnabledIds is set the view is disabled on every call, whatever the
            // item says; otherwise only a change in the item's enabled state triggers the update,
            // which also reapplies the icon.
            if ((enableStateChanged) || (hasExtraEnabledIds)) {
                ContextUtils.setEnabled(view, !hasExtraEnabledIds && item.isEnabled());
                iconNeedsUpdate = true;
            }
            if (((!(view instanceof NestedMenuView)) && (item.getItemId() != R.id.separator))) {
                view.setFocusable(!hasExtraFocusableIds);
            }
            // The icon-changed flag is cleared here, so each icon change is applied once.
            if (item.isIconChanged()) {
                item.clearIconChanged();
                iconNeedsUpdate = true;
            }
            if ((iconNeedsUpdate) && (setDrawableCallback.accepts(view))) {
                setDrawableCallback.performAction(view, item);
            }

            if ((view instanceof ToggleButtonWithTooltip)) {
                ((ToggleButtonWithTooltip) view).setPremiumBadge(premiumBadge);
            }

            // The title-changed flag is cleared only inside this branch, so for a view that is not
            // a TextView it stays set.
            if (((item.isTitleChanged()) || (force)) &&
                    ((view instanceof TextView))) {
                CharSequence title = item.getTitle();
                TextView textView = (TextView) view;
                textView.setText(title, TextView.BufferType.SPANNABLE);
                if ((textView instanceof ToggleButton)) {
                    ToggleButton tg = (ToggleButton) textView;
                    tg.setTextOn(title);
                    tg.setTextOff(title);
                }

                textView.setContentDescription(title);
                if ((view instanceof ToggleButtonWithTooltip)) {
                    CharSequence condensed = item.getTitleCondensed();
                    if ((condensed == null) && (title != null))
                        condensed = title;
                    ((ToggleButtonWithTooltip) view).setTooltipText(condensed);
                }
                item.clearTitleChanged();
            }

            // Alpha is 0.298 when all items are disabled or this item is disabled, and 1.0
            // otherwise. It is reapplied only when the enabled state changed or the disable-all
            // flag is set, so an item that becomes enabled with no disable-all flag goes back to
            // 1.0.
            if (((enableStateChanged) || (hasExtraEnabledIds)) && (useAlpha)) {
                float alpha = 1.0F;
                if (hasExtraEnabledIds) alpha = 0.298F;
                else if (!item.isEnabled()) alpha = 0.298F;
                ViewUtils.setAlpha(view, alpha);
            }

            syncCheckedState(view, item);
        }

        // Runs whether or not the item is visible, so a hidden nested view still receives the
        // flags and refreshes; the negation hands the nested view the same sense as the argument
        // of this view's setAllItemsEnabled.
        if ((view instanceof NestedMenuView)) {
            NestedMenuView subMenuView = (NestedMenuView) view;
            subMenuView.setAllItemsEnabled(!hasExtraEnabledIds);
            subMenuView.setAllItemsFocusable(!hasExtraFocusableIds);

            subMenuView.refresh();
        }
        if (tag.iconView != null)
            if (item.isVisible()) showView(tag.iconView);
            else {
                hideView(tag.iconView);
            }
    }

    /**
     * Checkable items mirror the item's checked state; for any other item the compound button is
     * forced unchecked.
     */
    private static void syncCheckedState(View view, MenuItem2 item) {
        if ((view instanceof CompoundButton)) {
            if (item.isCheckable()) {
                CompoundButton cbtn = (CompoundButton) view;
                if (cbtn.isChecked() != item.isChecked())
                    cbtn.setChecked(item.isChecked());
            } else {
                CompoundButton cbtn = (CompoundButton) view;
                if (cbtn.isChecked())
                    cbtn.setChecked(false);
            }
        }
    }

    /**
     * With centerButtonDrawable set, a TextView gets the drawable as its background, through
     * setBackgroundDrawable before API 16; otherwise the drawable goes above the text at its
     * intrinsic bounds. ImageViews get it as their image, and other views are left unchanged.
     */
    protected void setViewDrawable(View view, Drawable drawable) {
        if ((view instanceof TextView)) {
            if (this.centerButtonDrawable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) view.setBackgroundDrawable(drawable);
                else {
                    view.setBackground(drawable);
                }
            } else ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        } else if ((view instanceof ImageView)) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    /**
     * When the current state of a state-list icon is a TransitionDrawable, startTransition(0)
     * moves it straight to its end layer. When buttonBackgroundId is set, the icon is stacked over
     * that background in a LayerDrawable, with a bitmap icon anchored to the left. The result goes
     * to setViewDrawable.
     */
    @SuppressLint({"RtlHardcoded"})
    private void applyIconDrawable(View view, Drawable drawable) {
        if ((drawable instanceof StateListDrawable)) {
            Drawable drawable2 = ((StateListDrawable) drawable).getCurrent();
            if ((drawable2 instanceof TransitionDrawable)) {
                ((TransitionDrawable) drawable2).startTransition(0);
            }
        }
        if (this.buttonBackgroundId != 0) {
            Drawable bgDrawable = getContext().getResources().getDrawable(this.buttonBackgroundId);
            if ((drawable instanceof BitmapDrawable)) {
                ((BitmapDrawable) drawable).setGravity(Gravity.LEFT);
            }
            drawable = new LayerDrawable(new Drawable[]{bgDrawable, drawable});
        }
        setViewDrawable(view, drawable);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putIntArray("scrollPosition", new int[]{getScrollX(), getScrollY()});
            return bundle;
        } catch (Exception e) {
            UiUtils.logException(e);
            return null;
        }

    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A Bundle is unwrapped to the superclass state inside it; any other state is passed
        // through unchanged.
        if ((state instanceof Bundle)) {
            try {
                final Bundle bundle = (Bundle)state;

                final int[] scrollPosition = bundle.getIntArray("scrollPosition");

                state = bundle.getParcelable("instanceState");

                // The scroll is posted so that it runs after pending layout, when the content is
                // wide enough to reach the saved offset.
                if (scrollPosition != null) post(new Runnable() {

                    public void run() {
                        smoothScrollTo(scrollPosition[0], scrollPosition[1]);
                    }

                });
            } catch (Exception e) {
                UiUtils.logException(e);
            }
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * When a special menu is set, it tells specialListener the menu was created with row index -1,
     * applies the menu's items, and returns true. Otherwise it returns false, which refresh uses
     * to fall back to the current row.
     */
    private boolean hideSpecialMenu(boolean anchoredMenus) {
        if (this.specialMenu != null) {
            if (this.specialListener != null) {
                try {
                    this.specialListener.onMenuCreated(this.specialMenu, -1);
                } catch (Exception e) {
                    UiUtils.logException(e);
                }
            }
            applyMenuItems(this.specialMenu, anchoredMenus);

            return true;
        }
        return false;
    }

    /**
     * Installs a temporary menu and listener that take over routing in proxyListener and in
     * refresh, and passes text and extras to the toolbar's tooltip. setToolbar must have been
     * called first, because toolbar is used here without a null check.
     */
    protected final synchronized void showSpecialMenu(final Menu2 menu3, final MenuListener listener2,
                                        final CharSequence text, final int extras) {
        specialMenu = menu3;
        specialListener = listener2;
        toolbar.setTooltip(text, extras);
    }


    /**
     * Does nothing unless a special menu is set. It clears the special menu at once, so routing
     * returns to listener. After the toolbar's removal animation ends, it removes the row at index
     * if that index is still in range and tells the toolbar the row is gone.
     */
    protected final synchronized void showSubMenuRow(final int index) {
        if (specialMenu != null) {
            specialMenu = null;
            specialListener = null;

            toolbar.animateRemoval(new Animation.AnimationListener() {
                public void onAnimationStart(Animation p1) {
                }

                public void onAnimationRepeat(Animation p1) {
                }

                public void onAnimationEnd(Animation p1) {
                    if ((rowsContainer != null) && (index < rowsContainer.getChildCount())) {
                        rowsContainer.removeViewAt(index);

                    }
                    toolbar.onRowRemoved();
                }
            });
        }
    }

    /** Shows the row (an index that addMenu returned). */
    public final void setItemsRow(int row) {
        // Goes through selectRow without the toolbar animator, so this view is made visible
        // directly.
        selectRow(row, false, false, true);
    }

    public Menu2 getSpecialMenu() {
        return this.specialMenu;
    }


    /**
     * Hides the current row, then either lets the toolbar animate or makes this view visible, and
     * shows the row at rowId. An out-of-range rowId makes currentRow null, so no row is shown.
     * When the row changes, the scroll resets to the start: 0 for left-to-right, or the far end
     * for right-to-left, posted so widths are measured. Example: a 900 px container, a 400 px view
     * and 8 px padding on each side give 516.
     */
    public final synchronized void selectRow(int rowId, boolean animate, boolean useAnimator, boolean directionToRight) {
        LinearLayout oldRow = currentRow;

        if (currentRow != null) hideView(currentRow);
        // useAnimator also serves as show's invokeListener flag when the animator is not used.
        if ((toolbar != null) && (useAnimator)) toolbar.animateRow(animate, directionToRight);
        else {
            show(useAnimator);
        }
        currentRow = ((LinearLayout) rowsContainer.getChildAt(rowId));
        showView(currentRow);

        if ((oldRow != currentRow) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            // Layout direction 0 is left-to-right.
            if (ViewCompat.getLayoutDirection(this) == 0) {
                setScrollX(0);
            } else {
                post(new Runnable() {
                    public void run() {
                        int xScrollPos = rowsContainer.getWidth() - getWidth()
                                + getPaddingRight() + getPaddingLeft();
                        setScrollX(xScrollPos);
                    }
                });
            }
        }
        scheduleUpdate();
    }

    public ToolbarAnimator getToolbar() {
        return this.toolbar;
    }

    public long getLastTouchEventTimeStamp() {
        return lastTouchEventTime;
    }

    /**
     * Tells the outside-hide manager about presses and releases and then records the time; this
     * timestamp is wall-clock time, unlike the uptime values compared in onInterceptTouchEvent.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (outsideHideManager != null) {
            // Only DOWN and UP notify the outside-hide manager.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_UP)) {
                outsideHideManager.onOutsideTouch();
            }
        }
        lastTouchEventTime = System.currentTimeMillis();
        return super.onTouchEvent(event);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes over any event whose time falls between the start and end of the last dispatched
        // click callback, that is, touches made while that callback ran, so children never receive
        // them. Example: a callback running from 5000 to 5120 ms uptime intercepts an event
        // stamped 5080.
        if ((sLastPressTime <= event.getEventTime()) && (event.getEventTime() <= sLastShowTime)) {
            return true;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Depth-first search over visible children for the first ToggleButtonWithTooltip whose screen
     * bounds contain the raw point; a ViewGroup is only searched, never matched itself. For a
     * premium button it also records which half was hit: top 100, height 80 and a touch at 130
     * give a ratio of 0.375, so the first action is selected.
     */
    private ToggleButtonWithTooltip findTooltipAt(View v, int screenX, int screenY) {
        if ((v instanceof ViewGroup)) {
            ViewGroup vg = (ViewGroup) v;
            ToggleButtonWithTooltip rtb = null;
            View child;
            for (int i = 0; i < vg.getChildCount(); i++) {
                child = vg.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) continue;
                rtb = findTooltipAt(child, screenX, screenY);
                if (rtb != null) break;
            }
            return rtb;
        }
        if ((v instanceof ToggleButtonWithTooltip)) {
            v.getLocationOnScreen(this.locationBuffer);
            this.tempRect.set(this.locationBuffer[0], this.locationBuffer[1], this.locationBuffer[0] + v.getWidth(), this.locationBuffer[1] + v.getHeight());
            if (this.tempRect.contains(screenX, screenY)) {
                ToggleButtonWithTooltip rtb = (ToggleButtonWithTooltip) v;
                if (rtb.premiumFlag) {
                    float yRatio = ((float) screenY - this.tempRect.top) / this.tempRect.height();

                    rtb.setFirstActionPerformed(yRatio < 0.5F);
                }
                return rtb;
            }
        }

        return null;
    }

    /**
     * Scaled system touch slop; horizontal movement beyond it on ACTION_MOVE cancels a pending
     * tooltip.
     */
    int touchSlop;
    /**
     * Button whose tooltip is showing after a press-and-hold; while it is set, moves and releases
     * are routed to it rather than to the scroll view.
     */
    ToggleButtonWithTooltip pressedButton;

    /**
     * Adds press-and-hold tooltips on top of normal scrolling, using raw screen coordinates
     * throughout. Holding a tooltip button for 400 ms shows its tooltip and stops the parent from
     * intercepting. Sliding then moves the press from button to button, and release hides the
     * tooltip and forwards the release to the button. Events handled here return true without
     * reaching the scroll view.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // find a tooltip button under the touch point
                final ToggleButtonWithTooltip rtb = findTooltipAt(this, x, y);

                // Only one tooltip can be pending at a time; a further DOWN while one is pending
                // schedules nothing.
                if ((this.longPressRunnable == null) && (rtb != null)) {
                    this.touchDownX = x;
                    this.longPressRunnable = new Runnable() {

                        public void run() {
                            // Stops ancestors from taking over the gesture once the tooltip is up.
                            ItemsMSTwoRowsToolbar.this.getParent().requestDisallowInterceptTouchEvent(true);
                            rtb.showTooltip();
                            pressedButton = rtb;
                        }
                    };
                    this.longPressPending = false;
                    postDelayed(this.longPressRunnable, 400L);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal drift is compared; drift beyond the slop cancels the pending
                // tooltip, and this MOVE is consumed.
                if ((this.longPressRunnable != null) && (Math.abs(this.touchDownX - x) > this.touchSlop)) {
                    removeCallbacks(this.longPressRunnable);
                    this.longPressRunnable = null;
                    return true;
                }
                if (this.pressedButton != null) {
                    this.pressedButton.getLocationOnScreen(this.locationBuffer);
                    this.tempRect.set(this.locationBuffer[0], this.locationBuffer[1],
                            this.locationBuffer[0] + this.pressedButton.getWidth(),
                            this.locationBuffer[1] + this.pressedButton.getHeight());
                    if (this.tempRect.contains(x, y)) {
                        if (this.pressedButton.premiumFlag) {
                            this.pressedButton.setFirstActionPerformed(((float) y - this.tempRect.top) / this.tempRect.height() < 0.5F);
                            this.pressedButton.invalidate();
                        }
                        if (!this.pressedButton.isTooltipShowing()) {
                            this.pressedButton.showTooltip();

                            // The button gets a synthetic DOWN so that it shows as pressed, and
                            // the action is restored afterwards so the event keeps its original
                            // action.
                            event.setAction(MotionEvent.ACTION_DOWN);

                            this.pressedButton.dispatchTouchEvent(event);
                            event.setAction(MotionEvent.ACTION_MOVE);
                        }

                    } else {
                        // Leaving the button cancels its press and hides its tooltip, and a button
                        // under the new point takes over with its own DOWN.
                        if (this.pressedButton.isTooltipShowing()) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            this.pressedButton.dispatchTouchEvent(event);
                            this.pressedButton.hideTooltip();
                            event.setAction(MotionEvent.ACTION_MOVE);
                        }
                        final ToggleButtonWithTooltip rtb2 = findTooltipAt(this, x, y);

                        if (rtb2 != null) {
                            event.setAction(MotionEvent.ACTION_DOWN);
                            rtb2.dispatchTouchEvent(event);
                            event.setAction(MotionEvent.ACTION_MOVE);
                            rtb2.showTooltip();
                            this.pressedButton = rtb2;
                        }
                    }

                    return true;
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A release before the 400 ms have passed cancels the pending tooltip.
                if ((this.longPressPending == false) && (this.longPressRunnable != null)) {
                    removeCallbacks(this.longPressRunnable);
                    this.longPressRunnable = null;
                }
                if (this.pressedButton != null) {
                    this.pressedButton.hideTooltip();

                    // The button receives the real UP or CANCEL, which ends the press it is
                    // holding.
                    this.pressedButton.dispatchTouchEvent(event);
                    this.pressedButton = null;

                    return true;
                }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Copies the compound button's checked state to the item, giving false for non-checkable
     * items, and then calls click.onItemSelected. Ids in hiddenItemIds are always delivered; any
     * other click is dropped unless more than DEFAULT_DELAY ms have passed since the previous
     * dispatched click finished. A dropped or failed click refreshes currentMenuView so the views
     * return to item state. Finally the view's checked state is synced from the item.
     */
    static void dispatchItemClick(final MenuItem2 menuItem, View view,
                                  MenuListener click, HashSet<Integer> hiddenItemIds, NestedMenuView currentMenuView) {
        if ((view instanceof CompoundButton)) {
            CompoundButton tg = (CompoundButton) view;
            menuItem.setChecked((tg.isChecked()) && (menuItem.isCheckable()));
        }
        boolean refreshVisibility = true;
        if (click != null) {
            try {
                if (hiddenItemIds.contains(menuItem.getItemId())) {
                    click.onItemSelected(menuItem, view);
                    refreshVisibility = false;
                } else {
                    // clicks arriving too soon after the previous one are ignored
                    if (SystemClock.uptimeMillis() - sLastShowTime > DEFAULT_DELAY) {
                        // These timestamps bracket the callback for onInterceptTouchEvent.
                        // Example: if the last callback ended at 1050 ms uptime, a click at 1200
                        // is dropped (150 ≤ 300) while one at 1400 goes through.
                        sLastPressTime = SystemClock.uptimeMillis();
                        click.onItemSelected(menuItem, view);
                        sLastShowTime = SystemClock.uptimeMillis();
                        refreshVisibility = false;
                    }
                }
            } catch (Exception e) {
                UiUtils.logException(e);
            }
        } else {
            refreshVisibility = false;
        }
        if ((currentMenuView != null) && (refreshVisibility)) currentMenuView.refresh();

        syncCheckedState(view, menuItem);
    }

    /**
     * Returns false, so the long click is not consumed; tooltips are driven by dispatchTouchEvent
     * instead.
     */
    public boolean onLongClick(View view) {

        return false;
    }

    /**
     * Reapplies every sub-menu of the main menu and the special menu with titles forced, then
     * resets each nested menu view.
     */
    public final void reset() {
        hideMenuItems(0, true);

        for (int i = 0, count = this.subMenuViews.size(); i < count; i++)
            this.subMenuViews.get(i).reset();
    }

    /**
     * Ids whose clicks skip the DEFAULT_DELAY throttle; they are passed down to nested views,
     * including ones created later by addMenu.
     */
    protected HashSet<Integer> hiddenItemIds = new HashSet<Integer>();

    public final void addHiddenId(int id) {
        // The set ignores duplicates, and each nested view receives the id as well.
        hiddenItemIds.add(Integer.valueOf(id));

        for (int i = 0, count = this.subMenuViews.size(); i < count; i++)
            this.subMenuViews.get(i).addHiddenId(id);
    }

    public final void addHiddenIds(Collection<? extends Integer> ids) {
        hiddenItemIds.addAll(ids);

        for (int i = 0, count = this.subMenuViews.size(); i < count; i++)
            this.subMenuViews.get(i).addHiddenIds(ids);
    }

    /**
     * Holds the negation of setAllItemsFocusable's argument and is passed to updateItemView as
     * hasExtraFocusableIds, where true makes item views unfocusable.
     */
    boolean allItemsFocusable;

    public void setAllItemsFocusable(boolean disableFocusable) {
        allItemsFocusable = (disableFocusable == false);
    }

    protected static boolean isDropdownItem(MenuItem item)
    {
        // True only for a MenuItem2 that has a sub-menu and has its dropdown flag set.
        return ((item instanceof MenuItem2)) && (item.hasSubMenu()) && (((MenuItem2)item).dropdown);
    }

    /**
     * Refreshes whatever is shown: the special menu if one is set, else the menu that addMenu
     * tagged on the current row, else every sub-menu of the main menu.
     */
    public void refresh()
    {
        if (!hideSpecialMenu(false)) {
            if (currentRow != null) {
                Object rowTag = currentRow.getTag();
                if ((rowTag instanceof Menu2)) {
                    applyMenuItems((Menu2) rowTag, false);
                    return;
                }
            }
            refreshMenuItems(0);
        }
    }

    public final void refreshMenuItems(int itemId) {
        hideMenuItems(itemId, false);
    }

    /**
     * As a RowContainer this view reports a single row with no child views, so linkFocus makes no
     * links into it.
     */
    public View getRowItem(int position) {
        return null;
    }

    public View getRowChild(int position) {
        return null;
    }

    public int getRows() {
        return 1;
    }
}

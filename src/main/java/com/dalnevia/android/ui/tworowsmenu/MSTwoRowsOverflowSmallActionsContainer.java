/*
 * Lays out the items of one menu as a single horizontal row of buttons, binding each item through
 * ItemsMSTwoRowsToolbar. Each bound view is tagged with its menu item and given the item's id, so
 * clicks can be mapped back to the menu. Items with submenus that inflate as NestedMenuView get
 * their own nested menu. A shared counter is passed to countDownAndRun as each item, and each
 * nested menu, finishes. refresh and reset re-apply item state and rebuild a circular focus chain
 * over the visible items. Hidden ids and the menu listener are passed down to the nested
 * container.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.view.AsyncLayoutInflater;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.buttons.ButtonStyle;
import com.dalnevia.android.ui.buttons.CheckedButtonFactory;
import com.dalnevia.android.ui.buttons.MenuItemButton;
import com.dalnevia.android.ui.menu.Menu2;
import com.dalnevia.android.ui.menu.MenuItem2;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class MSTwoRowsOverflowSmallActionsContainer extends LinearLayout implements View.OnClickListener, RowContainer, NestedMenuView {
    LinearLayout row;
    int buttonId;
    Menu2 menu;
    /**
     * Holds the nested container of the most recently bound submenu item. Listener, hidden-id and
     * reset calls are forwarded to this one container only.
     */
    NestedMenuView subContainer;

    ToolbarMenu.MenuListener listener;

    View firstItemView, lastItemView;
    int touchSlop;
    boolean useAlphaForDisable = true, centerButtonDrawable = false;
    /**
     * Flags read by updateItems. The setters only store them, so they take effect on the next
     * refresh or reset.
     */
    private boolean itemsDisabled, itemsNotFocusable;
    /**
     * Ids collected here are handed to the nested container and to dispatchItemClick on every
     * click.
     */
    private HashSet<Integer> hiddenIds = new HashSet<>();

    public MSTwoRowsOverflowSmallActionsContainer(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public MSTwoRowsOverflowSmallActionsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MSTwoRowsOverflowSmallActionsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        buttonId = a.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_buttonId, 0);
        useAlphaForDisable = a.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_useAlphaForDisable, useAlphaForDisable);
        centerButtonDrawable = a.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_centerButtonDrawable, centerButtonDrawable);
        a.recycle();

        row = this;
        row.setBaselineAligned(false);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Clears any children declared in XML, since the row is built only from the menu passed to
        // addMenu.
        removeAllViews();


        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public final int addMenu(Menu2 menu, final Runnable callback, Collection<Integer> horizontalSubItemsIds) {
        this.menu = menu;
        Context ctx = getContext();

        final ButtonStyle plainButton = new MenuItemButton(ctx);
        final ButtonStyle checkedButton = new CheckedButtonFactory(ctx);

        final int size = menu.size();
        // Starts at one count per top-level item. Each submenu adds one more before its nested
        // menu is built.
        final AtomicInteger pending = new AtomicInteger(size);
        final Runnable callbackRunner = new Runnable() {
            public final void run() {
                if (callback != null) {
                    callback.run();
                }
            }
        };
        for (int i = 0; i < size; i++) {
            final MenuItem2 menuItem = menu.getItemAt(i);
            // Items listed in horizontalSubItemsIds get the checked button style, and their
            // submenus receive ItemIdSets.FALLBACK_IDS. All other items use the plain style and
            // pass the same id set on to their submenus.
            Collection<Integer> ids = horizontalSubItemsIds.contains(menuItem.getItemId()) ? ItemIdSets.FALLBACK_IDS : horizontalSubItemsIds;
            ButtonStyle viewFactory = horizontalSubItemsIds.contains(menuItem.getItemId()) ? checkedButton : plainButton;

            final int ii = i;
            ItemsMSTwoRowsToolbar.bindMenuItem(menuItem, ctx, viewFactory, row, buttonId, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(View item, int index, ViewGroup parent) {
                    // First and last are decided by menu index, not by the order in which
                    // inflation callbacks arrive.
                    if (ii == 0) {
                        firstItemView = item;
                    }
                    if (ii == size - 1) {
                        lastItemView = item;
                    }
                    if (menuItem.hasSubMenu() && item instanceof NestedMenuView) {
                        NestedMenuView subContainer = (NestedMenuView) item;

                        // Taken before this item's own count-down below, so the nested menu's
                        // completion callback accounts for the extra count.
                        pending.incrementAndGet();

                        subContainer.setListener(listener);

                        MSTwoRowsOverflowSmallActionsContainer.this.subContainer = subContainer;
                        subContainer.addHiddenIds(hiddenIds);

                        subContainer.addMenu((Menu2) menuItem.getSubMenu(), new Runnable() {
                            public final void run() {
                                ItemsMSTwoRowsToolbar.countDownAndRun(pending, callbackRunner);
                            }
                        }, ids);
                    }

                    ItemsMSTwoRowsToolbar.ItemTag tag = new ItemsMSTwoRowsToolbar.ItemTag();
                    tag.view = item;
                    item.setOnClickListener(MSTwoRowsOverflowSmallActionsContainer.this);
                    setItemIcon(item, menuItem.getIcon(), (menuItem instanceof MenuItem2 && menuItem.hasPremiumBadge ? menuItem.getPremiumBadge() : null));
                    // The view id equals the menu item id, which onClick relies on to find the
                    // item again with findItemById.
                    item.setId(menuItem.getItemId());

                    row.addView(item);

                    if (menuItem.isVisible()) {
                        ViewUtils.show(item);
                    } else {
                        ViewUtils.hide(item);
                    }

                    // The tag links the menu item to its view. updateItems later reads it to find
                    // the view.
                    menuItem.setTag(tag);
                    ItemsMSTwoRowsToolbar.countDownAndRun(pending, callbackRunner);
                    return;
                }
            });
        }
        return 0;
    }

    public void setListener(ToolbarMenu.MenuListener listener) {
        this.listener = listener;
        if (subContainer != null) {
            subContainer.setListener(listener);
        }
    }

    /**
     * Applies an icon according to the view type. A StateListDrawable whose current state is a
     * TransitionDrawable is first jumped to its end state with a zero-length transition.
     */
    void setItemIcon(View item, Drawable icon, Drawable premiumBadge) {
        if (icon instanceof StateListDrawable) {
            Drawable drawable = ((StateListDrawable) icon).getCurrent();
            if (drawable instanceof TransitionDrawable) {
                //noinspection ResourceType
                ((TransitionDrawable) drawable).startTransition(0);
            }
        }
        if (item instanceof TextView) {
            // In centered mode, the icon becomes the view's background, centered for bitmaps,
            // instead of a left compound drawable. Before API 16 the older setBackgroundDrawable
            // call is used.
            if (centerButtonDrawable) {
                if (icon instanceof BitmapDrawable) {
                    ((BitmapDrawable) icon).setGravity(Gravity.CENTER);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    item.setBackgroundDrawable(icon);
                } else {
                    item.setBackground(icon);
                }
            } else {
                ((TextView) item).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
        } else if (item instanceof ImageView) {
            ((ImageView) item).setImageDrawable(icon);
            // Only ImageViewWithBadge views show the badge. Plain ImageViews get the icon alone.
            if (item instanceof ImageViewWithBadge) {
                ((ImageViewWithBadge) item).setPremiumBadge(premiumBadge);
            }
        }
    }

    public void onClick(View v) {
        // Clicks are ignored while the whole container is disabled.
        if (!isEnabled()) {
            return;
        }
        final int id = v.getId();

        MenuItem2 menuItem = menu.findItemById(id);

        if (menuItem != null) {
            ItemsMSTwoRowsToolbar.dispatchItemClick(menuItem, v, listener, hiddenIds, this);
            return;
        }

        // A toggle whose id matches no menu item is switched back to unchecked.
        if (v instanceof ToggleButton) {
            ((ToggleButton) v).setChecked(false);
        }
    }

    @Override
    public final void refresh() {
        updateItems(false);
    }

    /**
     * Updates every item view, then chains focus through the visible items and records the ends of
     * the chain for getRowItem and getRowChild.
     */
    private void updateItems(boolean animated) {
        ItemsMSTwoRowsToolbar.ItemActionCallback actionCallback = new ItemsMSTwoRowsToolbar.ItemActionCallback() {
            @Override
            public final void performAction(View v, MenuItem item) {

                setItemIcon(v, item.getIcon(), (item instanceof MenuItem2 && ((MenuItem2) item).hasPremiumBadge ? ((MenuItem2) item).getPremiumBadge() : null));
            }

            @Override
            public final boolean accepts(View v) {
                return ItemsMSTwoRowsToolbar.isTextOrImage(v);
            }
        };

        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem2 item = menu.getItemAt(i);
            ItemsMSTwoRowsToolbar.updateItemView(item, useAlphaForDisable, actionCallback, itemsDisabled, itemsNotFocusable, animated);
        }

        View start = null, end = null, prevView = start;
        for (int i = 0; i < size; i++) {
            MenuItem2 item = menu.getItemAt(i);
            ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();

            // A view joins the focus chain if it is visible and is either focusable or a nested
            // menu view.
            boolean visible = tag != null && tag.view != null && tag.view.getVisibility() == View.VISIBLE && (tag.view instanceof NestedMenuView || tag.view.isFocusable());

            if (visible && prevView == null) {
                prevView = start = tag.view;
            } else if (visible && prevView != null) {
                end = tag.view;
                ItemsMSTwoRowsToolbar.linkFocus(prevView, tag.view);
                prevView = tag.view;
            }
        }

        // Links the last visible view back to the first so focus wraps around. With exactly one
        // visible item, end stays null. With none, both ends are null.
        ItemsMSTwoRowsToolbar.linkFocus(end, start);

        firstItemView = start;
        lastItemView = end;
    }

    public void setAllItemsEnabled(boolean on) {
        itemsDisabled = !on;
    }

    /**
     * Unlike refresh, this passes animated = true and also resets the nested container.
     */
    @Override
    public final void reset() {
        updateItems(true);

        if (subContainer != null) {
            subContainer.reset();
        }
    }

    @Override
    public final void addHiddenId(int id) {
        hiddenIds.add(id);

        if (subContainer != null) {
            subContainer.addHiddenId(id);
        }
    }

    @Override
    public final void addHiddenIds(Collection<? extends Integer> ids) {
        hiddenIds.addAll(ids);

        if (subContainer != null) {
            subContainer.addHiddenIds(ids);
        }
    }

    public void setAllItemsFocusable(boolean on) {
        itemsNotFocusable = !on;
    }

    /**
     * The defCols argument is ignored, and the first item of the chain is returned. getRowChild
     * likewise returns the last item.
     */
    @Override
    public final View getRowItem(int defCols) {
        return firstItemView;
    }

    @Override
    public final View getRowChild(int defCols) {
        return lastItemView;
    }

    public int getRows() {
        return 1;
    }
}

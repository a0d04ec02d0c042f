/*
 * Builds a toolbar of stacked horizontal rows from a two-level menu: each top-level item with a
 * submenu becomes one row, and each subitem becomes a view created through
 * ItemsMSTwoRowsToolbar.bindMenuItem. Views arrive in a callback, and each finished view or row
 * counts down a shared counter through countDownAndRun, which leads to the caller's onDone.
 * addMenu must run before refresh, reset or clicks, since they all read the stored menu. Clicks on
 * toggle buttons are mapped back to menu items by view id and dispatched to the listener.
 * refreshRows re-applies item state and rebuilds a wrapping focus chain per row, recording each
 * row's first and last focusable view.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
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
import com.dalnevia.android.ui.buttons.ButtonStyle;
import com.dalnevia.android.ui.buttons.CheckedButtonFactory;
import com.dalnevia.android.ui.buttons.MenuItemButton;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.menu.Menu2;
import com.dalnevia.android.ui.menu.MenuItem2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements NestedMenuView, the interface addMenu looks for on created subviews, so it offers the
 * addMenu, listener, hidden-id and reset calls that nested views receive.
 */
public class MSTwoRowsSmallActionsContainer extends LinearLayout
        implements View.OnClickListener, RowContainer, NestedMenuView {

    /**
     * Vertical layout holding one horizontal row per top-level item that has a submenu; after
     * readAttributes it is this view's only child.
     */
    LinearLayout rowsContainer;

    /**
     * Menu from the last addMenu call; refreshRows and onClick read it, so they need addMenu to
     * have run first.
     */
    Menu2 menu;

    /**
     * Resource id from the mstrt_buttonId attribute, 0 when unset, forwarded to bindMenuItem for
     * every subitem.
     */
    int buttonId;
    /**
     * Nested menu views found among created subviews; listener, hidden ids and reset are forwarded
     * to each one.
     */
    private List<NestedMenuView> nestedMenus;

    /**
     * Read again when each nested view is bound, so nested views created after setListener still
     * get the current listener.
     */
    ToolbarMenu.MenuListener listener;
    /**
     * Passed to updateItemView on every refresh or reset; stays true unless the attribute
     * overrides it.
     */
    boolean useAlphaForDisable = true;
    /**
     * When true, setViewDrawable puts icons in the view background instead of as a left compound
     * drawable.
     */
    boolean centerButtonDrawable = false;

    /**
     * Stored inverted so the default false means enabled; it takes effect only on the next refresh
     * or reset.
     */
    private boolean allItemsDisabled;
    private boolean allItemsUnfocusable;
    /**
     * Per row, first holds the first bound subview; refreshRows later replaces it with the first
     * eligible focusable view.
     */
    private ArrayList<View> firstViews = new ArrayList<>();
    /**
     * Per row, first holds the last bound subview; refreshRows later replaces it with the last
     * view of the focus chain.
     */
    private ArrayList<View> lastViews = new ArrayList<>();
    int touchSlop;

    /**
     * Ids collected by addHiddenId(s), handed to nested menus and to dispatchItemClick.
     */
    private HashSet<Integer> itemIds = new HashSet<>();

    public MSTwoRowsSmallActionsContainer(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public MSTwoRowsSmallActionsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MSTwoRowsSmallActionsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Every constructor routes here, so rowsContainer and nestedMenus exist whichever one the
     * framework calls; absent attributes keep buttonId 0 and the field defaults.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        buttonId = a.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_buttonId, 0);
        useAlphaForDisable = a.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_useAlphaForDisable,
                useAlphaForDisable);
        centerButtonDrawable = a.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_centerButtonDrawable,
                centerButtonDrawable);
        a.recycle();

        rowsContainer = new LinearLayout(getContext());
        rowsContainer.setBaselineAligned(false);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        rowsContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Clearing children first leaves rowsContainer as the sole child.
        removeAllViews();
        addView(rowsContainer);

        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();

        nestedMenus = new ArrayList<>();
    }

    /**
     * The row counter starts at the number of top-level items and each item counts it down once.
     * Subitem views are added inside bindMenuItem's callback, so their order in the row follows
     * callback order. Always returns 0.
     */
    @Override
    public final int addMenu(Menu2 menu, Runnable onDone, Collection<Integer> textItemsIds) {

        this.menu = menu;

        Context context = getContext();
        MenuItemButton menuItemButton = new MenuItemButton(context);
        CheckedButtonFactory checkedButtonFactory = new CheckedButtonFactory(context);

        int rowCount = menu.size();
        AtomicInteger rowsCreated = new AtomicInteger(rowCount);
        Runnable onRowDone = () -> {
            if (onDone != null) {
                onDone.run();
            }
        };

        for (int index = 0; index < rowCount; index++) {
            MenuItem2 item = menu.getItemAt(index);

            if (item.hasSubMenu()) {
                Menu2 subMenu = (Menu2) item.getSubMenu();
                int itemCount = subMenu.size();

                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setBaselineAligned(false);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Starts at the subitem count; each bound view counts it down once, and onItemDone
                // then counts down the row counter.
                AtomicInteger itemsCreated = new AtomicInteger(itemCount);
                Runnable onItemDone = () -> ItemsMSTwoRowsToolbar.countDownAndRun(
                        rowsCreated, onRowDone);

                // A listed top-level id gives every subitem in the row the checked-button style;
                // otherwise each subitem is checked against its own id.
                boolean textItem = textItemsIds.contains(item.getItemId());
                for (int i = 0; i < itemCount; i++) {
                    final MenuItem2 subItem = subMenu.getItemAt(i);

                    boolean textSubItem = textItem || textItemsIds.contains(subItem.getItemId());
                    // A subitem already treated as text hands FALLBACK_IDS to its nested menu
                    // instead of the caller's set.
                    Collection<Integer> subItemsTexList = textSubItem ?
                            ItemIdSets.FALLBACK_IDS : textItemsIds;

                    ButtonStyle buttonStyle = textSubItem ? checkedButtonFactory : menuItemButton;
                    // Copy of the loop index, since the lambda may only capture effectively final
                    // locals.
                    final int index_ = i;

                    // The item view is created asynchronously; the callback places it in the row
                    ItemsMSTwoRowsToolbar.bindMenuItem(subItem, context, buttonStyle, linearLayout,
                            buttonId, (subView, subIndex, subParent) -> {
                                // With three subitems, the view for i=0 goes to firstViews and the
                                // one for i=2 to lastViews; a one-item row puts the same view in
                                // both.
                                if (index_ == 0) {
                                    firstViews.add(subView);
                                }
                                if (index_ == itemCount - 1) {
                                    lastViews.add(subView);
                                }
                                if (subItem.hasSubMenu()) {
                                    if (subView instanceof NestedMenuView) {
                                        NestedMenuView nestedMenuView = (NestedMenuView) subView;
                                        // Adds one pending count that the nested menu's completion
                                        // callback counts down, besides the count down this view
                                        // makes below.
                                        itemsCreated.incrementAndGet();

                                        nestedMenuView.setListener(listener);
                                        nestedMenus.add(nestedMenuView);
                                        // Gives the nested view every id hidden so far; ids added
                                        // later reach it through addHiddenId(s).
                                        nestedMenuView.addHiddenIds(itemIds);
                                        nestedMenuView.addMenu((Menu2) subItem.getSubMenu(),
                                                () -> ItemsMSTwoRowsToolbar.countDownAndRun(
                                                        itemsCreated, onItemDone), subItemsTexList);
                                    }
                                }

                                ItemsMSTwoRowsToolbar.ItemTag tag = new ItemsMSTwoRowsToolbar.ItemTag();
                                tag.view = subView;

                                // Only TextView subviews get this container as click listener, and
                                // onClick then acts only on ToggleButtons.
                                if (subView instanceof TextView) {
                                    subView.setOnClickListener(MSTwoRowsSmallActionsContainer.this);
                                }

                                if (subView instanceof TextView) {
                                    TextView textView = (TextView) subView;
                                    setViewDrawable(textView, subItem.getIcon());
                                }

                                // View id equals item id so onClick can look the item up with
                                // menu.findItemById.
                                subView.setId(subItem.getItemId());
                                linearLayout.addView(subView);
                                if (subItem.isVisible()) {
                                    ViewUtils.show(subView);
                                } else {
                                    ViewUtils.hide(subView);
                                }

                                // The tag keeps the view on the item, which is how refreshRows
                                // reaches it.
                                subItem.setTag(tag);
                                ItemsMSTwoRowsToolbar.countDownAndRun(itemsCreated, onItemDone);
                            });
                }

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowsContainer.addView(linearLayout, layoutParams);
            } else {
                // Rows without a submenu add no row view and count down at once, so rowIndex in
                // refreshRows counts only submenu rows.
                ItemsMSTwoRowsToolbar.countDownAndRun(rowsCreated, onRowDone);
            }
        }
        return 0;
    }

    /**
     * Updates existing nested menus now; nested menus bound later read the field in addMenu's
     * callback.
     */
    @Override
    public void setListener(ToolbarMenu.MenuListener listener) {
        this.listener = listener;
        for (int i = 0, menusSize = nestedMenus.size(); i < menusSize; i++) {
            NestedMenuView menu = nestedMenus.get(i);
            menu.setListener(listener);
        }
    }

    /**
     * For a StateListDrawable whose current state is a TransitionDrawable, startTransition(0)
     * jumps straight to its second layer with no animation.
     */
    void setViewDrawable(View view, Drawable drawable) {

        if (drawable instanceof StateListDrawable) {
            StateListDrawable selectableDrawable = (StateListDrawable) drawable;

            Drawable currentDrawable = selectableDrawable.getCurrent();
            if (currentDrawable instanceof TransitionDrawable) {
                TransitionDrawable transitionDrawable = (TransitionDrawable) currentDrawable;
                transitionDrawable.startTransition(0);
            }
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // As a background, a centered BitmapDrawable draws at its own size in the middle
            // rather than stretched; setBackground exists only from API 16, hence the version
            // branch.
            if (centerButtonDrawable) {
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    bitmapDrawable.setGravity(Gravity.CENTER);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textView.setBackgroundDrawable(drawable);
                } else {
                    textView.setBackground(drawable);
                }
            } else {
                // Otherwise the icon sits left of the text at its intrinsic size.
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * A disabled container ignores clicks; an id with no matching item unchecks the button so it
     * does not stay toggled.
     */
    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        if (v instanceof ToggleButton) {
            ToggleButton button = (ToggleButton) v;
            int id = button.getId();
            MenuItem2 menuItem2 = menu.findItemById(id);
            if (menuItem2 != null) {
                ItemsMSTwoRowsToolbar.dispatchItemClick(menuItem2, button, listener, itemIds, this);
            } else {
                button.setChecked(false);
            }
        }
    }

    @Override
    public final void refresh() {
        refreshRows(false);
    }

    /**
     * First updates each subitem view with the stored flags, then rebuilds focus; reset passes
     * true to redraw drawables, refresh passes false.
     */
    private void refreshRows(boolean redrawDrawables) {

        // Accepts text or image views and re-applies the item's icon to them.
        ItemsMSTwoRowsToolbar.ItemActionCallback itemActionCallback = new ItemsMSTwoRowsToolbar.ItemActionCallback() {
            @Override
            public final void performAction(View view, MenuItem item) {
                setViewDrawable(view, item.getIcon());
            }

            @Override
            public final boolean accepts(View view) {
                return ItemsMSTwoRowsToolbar.isTextOrImage(view);
            }
        };
        int menuSize = menu.size();
        int rowIndex = 0;

        for (int i = 0; i < menuSize; i++) {
            final MenuItem2 item = menu.getItemAt(i);

            if (item.hasSubMenu()) {
                Menu2 subMenu = (Menu2) item.getSubMenu();
                int subMenuSize = subMenu.size();

                for (int j = 0; j < subMenuSize; j++) {
                    final MenuItem2 subItem = subMenu.getItemAt(j);
                    ItemsMSTwoRowsToolbar.updateItemView(subItem, useAlphaForDisable, itemActionCallback,
                            allItemsDisabled,
                            allItemsUnfocusable,
                            redrawDrawables);
                }

                View first = null;
                View prev = null;
                View current = null;

                // Clears this row's stored entries before recomputing; set only overwrites
                // existing slots and never grows the lists.
                int firstViewsSize = firstViews.size();
                if (rowIndex < firstViewsSize) {
                    firstViews.set(rowIndex, null);
                }

                int lastViewsSize = lastViews.size();
                if (rowIndex < lastViewsSize) {
                    lastViews.set(rowIndex, null);
                }

                // Chain focus between the visible, focusable views of the row
                for (int j = 0; j < subMenuSize; j++) {
                    final MenuItem2 subItem = subMenu.getItemAt(j);

                    ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) subItem.getTag();
                    // Eligible views are visible and either focusable or nested menu views
                    // regardless of focusability.
                    boolean canCenter = tag != null
                            && tag.view != null
                            && tag.view.getVisibility() == View.VISIBLE
                            && (tag.view instanceof NestedMenuView || tag.view.isFocusable());
                    // With eligible views A, B and C, A becomes first, links A to B and B to C,
                    // and the wrap below links C back to A, storing A and C.
                    if (canCenter && prev == null) {
                        first = tag.view;
                        prev = first;
                    } else if (canCenter) {
                        current = tag.view;
                        ItemsMSTwoRowsToolbar.linkFocus(prev, current);
                        prev = current;
                    }
                }

                // Closes the loop; when only one view qualifies, current stays null and the row's
                // last entry becomes null.
                ItemsMSTwoRowsToolbar.linkFocus(current, first);

                if (rowIndex < firstViews.size()) {
                    firstViews.set(rowIndex, first);
                }

                if (rowIndex < lastViews.size()) {
                    lastViews.set(rowIndex, current);
                }

                // Advances only for rows with a submenu, matching the rows addMenu built.
                rowIndex++;
            }
        }
    }

    /**
     * Only records the state; views change on the next refresh or reset.
     */
    @Override
    public void setAllItemsEnabled(boolean enabled) {
        this.allItemsDisabled = !enabled;
    }

    /**
     * Redraws drawables in this container's rows, then resets each nested menu.
     */
    @Override
    public final void reset() {
        refreshRows(true);
        int size = nestedMenus.size();
        for (int i = 0; i < size; i++) {
            nestedMenus.get(i).reset();
        }
    }

    /**
     * Recorded locally and passed to nested menus that already exist.
     */
    @Override
    public final void addHiddenId(int id) {
        itemIds.add(id);
        for (int i = 0, size = nestedMenus.size(); i < size; i++) {
            NestedMenuView nestedMenuView = nestedMenus.get(i);
            nestedMenuView.addHiddenId(id);
        }
    }

    @Override
    public final void addHiddenIds(Collection<? extends Integer> ids) {
        itemIds.addAll(ids);
        for (int i = 0, size = nestedMenus.size(); i < size; i++) {
            NestedMenuView nestedMenuView = nestedMenus.get(i);
            nestedMenuView.addHiddenIds(ids);
        }
    }

    @Override
    public void setAllItemsFocusable(boolean focusable) {
        this.allItemsUnfocusable = !focusable;
    }

    /**
     * Returns null for indexes at or past the number of stored rows.
     */
    @Override
    public final View getRowItem(int rowIndex) {
        if (rowIndex < firstViews.size()) {
            return firstViews.get(rowIndex);
        }
        return null;
    }

    @Override
    public final View getRowChild(int rowIndex) {
        if (rowIndex < lastViews.size()) {
            return lastViews.get(rowIndex);
        }
        return null;
    }

    /**
     * Counts firstViews entries, one per row whose first subview has been bound.
     */
    @Override
    public int getRows() {
        return firstViews.size();
    }
}

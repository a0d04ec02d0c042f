/*
 * A LinearLayout that shows a spinner of the menu's top-level items that have submenus; picking
 * one selects that item's row in a separate items view, and a hider button opens or closes the row
 * area through a root container view. Two indices carry the selection: selectedIndex is the
 * adapter position of the open row, or -1 when closed, and lastSelectedIndex is the last chosen
 * tab whether open or not. Both are packed into SaveState for instance state and as the snapshot
 * restored when a temporary special tab added by setTooltip is removed again. setup builds the
 * spinner only after a nonzero row mode is known and only until it has succeeded once. Every show
 * or hide ends in rowStateListener, which reports state 1 or 2 to the menu listener and to the
 * shared StateChanger.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.ListenerRegistry;
import com.dalnevia.android.ui.StateChangeable;
import com.dalnevia.android.ui.StateChanger;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.menu.Menu2;
import com.dalnevia.android.ui.menu.MenuItem2;
import com.errors.reporting.CrashReporter;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The view is its own spinner selection listener and its own checked-change listener for a
 * compound hider button, so both user paths lead into selectItemPosition or toggleMenu.
 */
public class SpinnerMSTwoRowsToolbar extends LinearLayout implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RowContainer, TwoRowToolbar, StateChangeable {
    /**
     * Alpha given to the hider button when it is disabled and useAlphaForDisable is true; an
     * enabled button gets 1.0.
     */
    private static final float DEFAULT_HIDER_ALPHA = 0.298f;
    /**
     * Holds the visible top-level items that have submenus, in menu order; while a special tab is
     * active the special item is appended as the last entry.
     */
    MenuAdapter adapter;
    SpinnerItemPicker spinner;
    View hiderButton;
    /**
     * Snapshot refreshed by saveStateBeforeSpecial on each regular selection; buildState(false)
     * returns it first, which is how the pre-special tab comes back after the special tab ends.
     */
    Serializable stateBeforeSpecial;
    Drawable separatorDrawable;
    ItemsMSTwoRowsToolbar itemsView;
    MenuItem2 specialItem;
    View toolbarRootView;
    DisplayMetrics displayMetrics;
    /**
     * Row mode taken from the helper or from onRowChanged; while it is 0 setup does nothing.
     */
    int rows;
    private TwoRowMenuHelper menuHelper;
    /**
     * Non-null only between setTooltip and finishSpecialRunnable; hasSpecialTab, toggleMenu and
     * selectMenuItem branch on it.
     */
    private Object activeSpecialItem;
    /**
     * Read from attributes with a default of 1; when it is 1, setup starts with the first tab open
     * and selectItem opens the row it selects.
     */
    private int toolbarState;
    Drawable spinnerBackground;
    Animation.AnimationListener closeListener;
    private ListenerList stateListeners;
    private AnimationListenerWrapper switchAnimation;
    /**
     * Adapter position of the open row, or -1 while the row area is closed.
     */
    int selectedIndex = -1;
    /**
     * Adapter position of the last chosen tab, kept while the row area is closed so that reopening
     * returns to it; -1 means none.
     */
    int lastSelectedIndex = -1;
    boolean useAlphaForDisable = true;
    /**
     * Resource ids read from attributes; 0 means the attribute was not given, and each user of an
     * id checks for 0 before looking it up.
     */
    int itemsId = 0;
    int buttonId = 0;
    int scrollBackgroundId = 0;
    int animationId = 0;
    int lastStateIndex = -1;
    int separatorId = 0;
    int viewModeTabId = 0;
    int hideActionsButtonId = 0;
    int buttonBackgroundId = 0;
    int spinnerItemId = 0;
    int spinnerDropdownId = 0;
    int rootViewId = 0;
    /**
     * When true, ending a special tab keeps the current open or closed state instead of the one
     * saved before special mode.
     */
    boolean keepItemsVisible = false;
    /**
     * Set by finishSpecialTab and cleared by endInitialization; while set, activateItem returns
     * false without touching the selection.
     */
    private boolean updatesLocked = false;
    /**
     * True in view mode and in special mode; it forces selectMenuItem to keep rows closed and
     * routes requests for other tabs into pendingSavedState.
     */
    private boolean tabsBlocked = false;
    private boolean viewModeActive = false;
    /**
     * State saved when view mode starts, or when a tab is requested while tabs are blocked.
     */
    private Serializable pendingSavedState = null;
    /**
     * Current permission to hide rows; hidingDisabledByDefault is the attribute value that
     * setSpecialMode(false) restores.
     */
    private boolean hidingDisabled = false;
    private boolean hidingDisabledByDefault = false;
    private int defaultFocusId = 0;
    /**
     * Starts as a private instance and can be replaced through setStateChanger; getToolbarRootView
     * hands it to a StateChangeable root.
     */
    StateChanger stateChanger = new StateChanger();
    /**
     * Updated by rowStateListener: true after state 1, false after state 2.
     */
    boolean shown = true;

    @Override
    public final void onRowRemoved() {
        this.spinner.detach();
    }

    @Override
    public final boolean hasSpecialTab() {
        return this.activeSpecialItem != null;
    }

    /**
     * Re-selects the last chosen tab after a configuration change, posted so that it runs after
     * the current handling and layout work. The id and open flag are read now, so the runnable
     * uses the values from before the change. Example: lastSelectedIndex 2 holding item id 7 and
     * selectedIndex -1 posts selectMenuItem(7, false, ...), which moves the spinner to that item
     * and keeps rows hidden. It is skipped while a special tab is active.
     */
    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        try {
            if (this.lastSelectedIndex != -1 && this.activeSpecialItem == null) {
                MenuItem2 item = (MenuItem2) this.adapter.getItem(this.lastSelectedIndex);
                // A missing item turns into id -1, for which selectMenuItem finds no match and
                // returns false without moving the selection.
                final int itemId = item == null ? -1 : item.getItemId();
                final boolean z = this.selectedIndex != -1;
                post(new Runnable() {
                    @Override
                    public final void run() {
                        SpinnerMSTwoRowsToolbar.this.selectMenuItem(itemId, z, null, false);
                    }
                });
            }
        } catch (Exception e) {
            UiUtils.logError(e);
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * This constructor reads no attributes, so every resource id stays 0 and toolbarState stays 1.
     */
    public SpinnerMSTwoRowsToolbar(Context context) {
        super(context);
        init();
    }

    public SpinnerMSTwoRowsToolbar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
        readAttributes(context, attributeSet);
    }

    public SpinnerMSTwoRowsToolbar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
        readAttributes(context, attributeSet);
    }

    /**
     * Display metrics are only used to convert the separator width from density-independent units
     * to pixels.
     */
    private void init() {
        this.displayMetrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay().getMetrics(this.displayMetrics);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Reads the layout attributes once at construction. Spinner item and dropdown layouts fall
     * back to bundled layouts, toolbarState falls back to 1, and hidingDisabled starts equal to
     * its default so that leaving special mode can restore it. The TypedArray is recycled before
     * the separator drawable is loaded, and the drawable is loaded here so that setup only has to
     * check it for null.
     */
    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.MSTwoRowsToolbar);
        this.itemsId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_itemsId, 0);
        this.buttonId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_buttonId, 0);
        this.scrollBackgroundId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_scrollBg, 0);
        this.animationId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_animation, 0);
        this.rootViewId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_toolbarRootViewId, 0);
        this.separatorId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_separatorId, 0);
        this.useAlphaForDisable = obtainStyledAttributes.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_useAlphaForDisable, true);
        this.buttonBackgroundId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_buttonBackgroundId, 0);
        this.viewModeTabId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_view_mode_tabId, 0);
        this.spinnerItemId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_spinnerItem, R.layout.mstrt_tab_spinner_item);
        this.toolbarState = obtainStyledAttributes.getInteger(R.styleable.MSTwoRowsToolbar_mstrt_toolbarState, 1);
        this.hideActionsButtonId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_hideActionsButtonId, 0);
        this.spinnerDropdownId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_spinnerDropdownItem, R.layout.mstrt_tab_spinner_dropdown_item);
        this.keepItemsVisible = obtainStyledAttributes.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_keepItemsVisibilityAfterFinishingTwoRowActionMode, this.keepItemsVisible);
        this.hidingDisabledByDefault = obtainStyledAttributes.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_disableHiding, false);
        this.hidingDisabled = this.hidingDisabledByDefault;
        this.defaultFocusId = obtainStyledAttributes.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_defaultNewViewModeFocusableViewId, 0);
        obtainStyledAttributes.recycle();
        if (this.separatorId != 0) {
            this.separatorDrawable = context.getResources().getDrawable(this.separatorId);
        }
    }

    /**
     * Looks up the items view from the window's root view rather than among this view's children,
     * so it can sit anywhere in the hierarchy. A found view is cached and bound to this toolbar
     * unless it already has one; a null result is not cached, so the lookup repeats on the next
     * call.
     */
    protected ItemsMSTwoRowsToolbar getItemsView() {
        if (this.itemsView == null) {
            this.itemsView = (ItemsMSTwoRowsToolbar) getRootView().findViewById(this.itemsId);
            if (this.itemsView != null && this.itemsView.getToolbar() == null) {
                this.itemsView.setToolbar(this);
            }
        }
        return this.itemsView;
    }

    /**
     * Uses the view with rootViewId, or the parent view when that id is 0, and caches it once
     * found. On the first successful lookup a StateChangeable root receives this toolbar's
     * StateChanger and this toolbar registers with it, so later changes come back through
     * setState.
     */
    protected View getToolbarRootView() {
        if (this.toolbarRootView == null) {
            this.toolbarRootView = this.rootViewId != 0 ? getRootView().findViewById(this.rootViewId) : (View) getParent();
            if ((this.toolbarRootView instanceof StateChangeable) && this.stateChanger != null) {
                ((StateChangeable) this.toolbarRootView).setStateChanger(this.stateChanger);
                this.stateChanger.register(this);
            }
        }
        return this.toolbarRootView;
    }

    /**
     * Acts only when the row mode actually changes. The rebuild is posted so it runs after the
     * current call, then hands the items view and row ids to the helper and rebuilds the rows. Any
     * state kept from onRestoreInstanceState is applied again afterwards, because the rows it
     * refers to may not have existed when it was first applied.
     */
    @Override
    public final void onRowChanged(int rowMode, final int[] rowIds) {
        if (this.rows != rowMode) {
            this.rows = rowMode;
            post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().itemsView = SpinnerMSTwoRowsToolbar.this.getItemsView();
                        SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().setRowIds(rowIds);
                        SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().setupRows(SpinnerMSTwoRowsToolbar.this.rows, new RowUpdateCallback(SpinnerMSTwoRowsToolbar.this));
                        if (SpinnerMSTwoRowsToolbar.this.pendingState != null) {
                            SpinnerMSTwoRowsToolbar.this.restoreState(SpinnerMSTwoRowsToolbar.this.pendingState);
                        }
                    } catch (Exception e) {
                        UiUtils.logError(e);
                    }
                }
            });
        }
    }

    /**
     * Builds the spinner, optional separator and hider button, fills the adapter and creates one
     * row per submenu item. The guard lets it run only when rows is nonzero and setup has not
     * completed before, so repeated calls after success do nothing.
     */
    final void setup(final ToolbarMenu toolbarMenu, final Collection<Integer> collection) {
        if (this.rows != 0 && !this.initialized) {
            Context context = getContext();
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
            if (this.scrollBackgroundId != 0) {
                setBackgroundResource(this.scrollBackgroundId);
            }
            // The counter starts at the total number of top-level items. A plain item counts down
            // at once; a submenu item counts down from the callback of the row created for it.
            // Example: one plain and two submenu items start at 3, the plain item brings it to 2,
            // and the two row callbacks bring it to 1 and then 0.
            int size = toolbarMenu.size();
            this.spinner = (SpinnerItemPicker) layoutInflater.inflate(this.buttonId, this, false);
            this.adapter = new MenuAdapter(context, this.spinnerItemId);
            this.adapter.setDropDownViewResource(this.spinnerDropdownId);
            this.spinner.setAdapter(this.adapter);
            this.spinner.setOnItemSelectedEvenIfUnchangedListener(this);
            addView(this.spinner);
            if (this.separatorDrawable != null) {
                ImageView imageView = new ImageView(context);
                // Separator width is 1.5 density-independent pixels; -1 is MATCH_PARENT for the
                // height. With a density of 2.0 it is 3 pixels wide.
                imageView.setLayoutParams(new LinearLayout.LayoutParams((int) (1.5f * this.displayMetrics.density), -1));
                imageView.setImageDrawable(this.separatorDrawable);
                addView(imageView);
            }
            initHiderButton();
            // The hider is made clickable here, which ends the disabled look set by
            // setInitialState before setup.
            setHiderButtonEnabled(true);
            final AtomicInteger atomicInteger = new AtomicInteger(size);
            // runs once every top-level item has been processed
            final Runnable onRowsCreated = new Runnable() {
                @Override
                public final void run() {
                    SpinnerMSTwoRowsToolbar.this.post(new SpinnerUpdateRunnable(SpinnerMSTwoRowsToolbar.this));
                }
            };
            for (int i = 0; i < size; i++) {
                MenuItem2 extendedMenuItem = toolbarMenu.getItemAt(i);
                if (!extendedMenuItem.hasSubMenu()) {
                    ItemsMSTwoRowsToolbar.countDownAndRun(atomicInteger, onRowsCreated);
                } else {
                    // The item's tag records the adapter it is shown in; updateSpinnerItems later
                    // compares a non-null adapter in the tag with the item's visibility to detect
                    // changes.
                    this.adapter.add(extendedMenuItem);
                    ItemsMSTwoRowsToolbar.ItemTag itemTag = (ItemsMSTwoRowsToolbar.ItemTag) extendedMenuItem.getTag();
                    if (itemTag == null) {
                        itemTag = new ItemsMSTwoRowsToolbar.ItemTag();
                    }
                    itemTag.adapter = this.adapter;
                    extendedMenuItem.setTag(itemTag);
                    if (extendedMenuItem.hasSubMenu() && extendedMenuItem.subMenuRowId == -1) {
                        Menu2 subMenu = (Menu2) extendedMenuItem.getSubMenu();
                        // The collection holds ids to leave out of the rows; an item whose own id
                        // is in it passes an empty set to its row instead.
                        Collection rowCollection = collection.contains(Integer.valueOf(extendedMenuItem.getItemId())) ? TwoRowMenuHelper.EMPTY_IDS : collection;
                        extendedMenuItem.subMenuRowId = getItemsView().addMenu(subMenu, new Runnable() {
                            @Override
                            public final void run() {
                                ItemsMSTwoRowsToolbar.countDownAndRun(atomicInteger, onRowsCreated);
                            }
                        }, rowCollection);
                    }
                }
            }
            // With a view mode tab from attributes, setup starts in view mode on that tab and
            // keeps any pending saved state; otherwise the spinner is moved to the first entry
            // without firing onItemSelected.
            if (this.viewModeTabId != 0) {
                setActiveMenuInternal(this.viewModeTabId, false);
            } else {
                this.spinner.setSelectionWONotify(0);
            }
            // The first entry counts as last chosen regardless of the branch above; with
            // toolbarState 1 it also counts as open.
            this.lastSelectedIndex = 0;
            if (this.toolbarState == 1) {
                this.selectedIndex = this.lastSelectedIndex;
            }
            getTwoRowMenuHelper().initMenu();
            this.initialized = true;
        }
    }

    /**
     * Looks up the hider button from the root view and wires it only until it has been found once.
     * Text is cleared, and for a ToggleButton both state texts are cleared too, so checking the
     * button does not bring a label back.
     */
    private void initHiderButton() {
        if (this.hideActionsButtonId != 0 && this.hiderButton == null) {
            this.hiderButton = getRootView().findViewById(this.hideActionsButtonId);
            if (this.hiderButton instanceof TextView) {
                ((TextView) this.hiderButton).setText("");
            }
            if (this.hiderButton instanceof ToggleButton) {
                ((ToggleButton) this.hiderButton).setTextOff(null);
                ((ToggleButton) this.hiderButton).setTextOn(null);
            }
            this.hiderButton.setOnClickListener(this.hiderClickListener);
            // The button is removed from layout when hiding is disabled.
            this.hiderButton.setVisibility(this.hidingDisabled ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Tells the listener the menu was created, with the open item's id, then brings the spinner
     * entries up to date. The z flag is passed to updateSpinnerItems, where true skips
     * re-selecting and refreshing the rows.
     */
    private void prepareMenu(boolean z) {
        ToolbarMenu toolbarMenu = getTwoRowMenuHelper().menu;
        if (toolbarMenu == null || this.adapter == null) {
            return;
        }
        ToolbarMenu.MenuListener toolbarListener = getTwoRowMenuHelper().listener;
        // The menu is prepared only while this view is VISIBLE and a listener is set. An id of
        // 0 is passed when no row is open.
        if (getVisibility() == View.VISIBLE && toolbarListener != null) {
            MenuItem menuItem = null;
            // The bounds check keeps a stale selectedIndex from reading outside the adapter after
            // entries were removed.
            if (this.selectedIndex >= 0 && this.selectedIndex < this.adapter.getCount()) {
                menuItem = this.adapter.getItem(this.selectedIndex);
            }
            try {
                if (this.initialized) {
                    toolbarListener.onMenuCreated(toolbarMenu, menuItem == null ? 0 : menuItem.getItemId());
                }
            } catch (Exception e) {
                UiUtils.logError(e);
            }
            updateSpinnerItems(z);
        }
    }

    /**
     * Synchronizes the spinner entries with the visibility of the top-level submenu items. The
     * first loop stops at the first item whose visibility disagrees with whether its tag still
     * names an adapter; an item hidden while its tag still holds the adapter counts as a change.
     * Only then is the adapter rebuilt, and positions shift, so the selected item is found again
     * by identity and both indices are recomputed from its new position.
     */
    private synchronized void updateSpinnerItems(boolean z) {
        ToolbarMenu toolbarMenu = getTwoRowMenuHelper().menu;
        if (toolbarMenu == null || this.adapter == null) {
            return;
        }
        int size = toolbarMenu.size();
        boolean changed = false;
        for (int i = 0; i < size && !changed; i++) {
            MenuItem2 extendedMenuItem = toolbarMenu.getItemAt(i);
            if (!extendedMenuItem.hasSubMenu()) {
                continue;
            }
            ArrayAdapter arrayAdapter = ((ItemsMSTwoRowsToolbar.ItemTag) extendedMenuItem.getTag()).adapter;
            if (extendedMenuItem.isVisible() != (arrayAdapter != null)) {
                changed = true;
            }
        }
        if (changed) {
            MenuItem menuItem;
            // An active special item wins over the last chosen tab as the item to keep selected
            // after the rebuild.
            if (this.specialItem != null) {
                menuItem = this.specialItem;
            } else {
                menuItem = (this.lastSelectedIndex < 0 || this.lastSelectedIndex >= this.adapter.getCount()) ? null : this.adapter.getItem(this.lastSelectedIndex);
            }
            MenuItem selectedItem = menuItem;
            // If the kept item is now hidden, the nearest visible neighbour replaces it, checking
            // the left side first at each distance. Example: lastSelectedIndex 2 in five entries
            // with entry 2 hidden checks 1, then 3, then 0, then 4.
            if (menuItem != null && !menuItem.isVisible()) {
                int count = this.adapter.getCount();
                // look for the nearest visible item on either side
                for (int i2 = this.lastSelectedIndex - 1, i3 = this.lastSelectedIndex + 1; i2 >= 0 || i3 < count; i2--, i3++) {
                    if (i2 >= 0) {
                        MenuItem item = this.adapter.getItem(i2);
                        if (item.isVisible()) {
                            selectedItem = item;
                            break;
                        }
                    }
                    if (i3 < count) {
                        MenuItem item2 = this.adapter.getItem(i3);
                        if (item2.isVisible()) {
                            selectedItem = item2;
                            break;
                        }
                    }
                }
            }
            // Rebuilding from scratch keeps the adapter in menu order; hidden items get a null
            // adapter in their tag so that the next change check sees them as absent.
            this.adapter.clear();
            int selectedId = -1;
            boolean visible = false;
            for (int i5 = 0; i5 < size; i5++) {
                MenuItem2 extendedMenuItem = toolbarMenu.getItemAt(i5);
                if (extendedMenuItem.hasSubMenu()) {
                    if (extendedMenuItem.isVisible()) {
                        this.adapter.add(extendedMenuItem);
                        ItemsMSTwoRowsToolbar.ItemTag itemTag = (ItemsMSTwoRowsToolbar.ItemTag) extendedMenuItem.getTag();
                        if (itemTag == null) {
                            itemTag = new ItemsMSTwoRowsToolbar.ItemTag();
                        }
                        itemTag.adapter = this.adapter;
                        extendedMenuItem.setTag(itemTag);
                        if (extendedMenuItem.equals(selectedItem)) {
                            selectedId = extendedMenuItem.getItemId();
                            // The row stays open only if it was open before and tabs are not
                            // blocked; lastSelectedIndex becomes the item's new position, which is
                            // the last entry added so far.
                            visible = this.selectedIndex != -1 && !this.tabsBlocked;
                            this.lastSelectedIndex = this.adapter.getCount() - 1;
                            this.selectedIndex = visible ? this.lastSelectedIndex : -1;
                        }
                    } else {
                        ItemsMSTwoRowsToolbar.ItemTag itemTag2 = (ItemsMSTwoRowsToolbar.ItemTag) extendedMenuItem.getTag();
                        if (itemTag2 == null) {
                            itemTag2 = new ItemsMSTwoRowsToolbar.ItemTag();
                        }
                        itemTag2.adapter = null;
                        extendedMenuItem.setTag(itemTag2);
                    }
                }
            }
            // The special item is appended after the regular entries so it stays last, and its id
            // overrides the selection so the special tab remains shown.
            if (this.activeSpecialItem != null && this.specialItem != null) {
                this.adapter.add(this.specialItem);
                ItemsMSTwoRowsToolbar.ItemTag itemTag3 = (ItemsMSTwoRowsToolbar.ItemTag) this.specialItem.getTag();
                if (itemTag3 == null) {
                    itemTag3 = new ItemsMSTwoRowsToolbar.ItemTag();
                }
                itemTag3.adapter = this.adapter;
                this.specialItem.setTag(itemTag3);
                selectedId = this.specialItem.getItemId();
            }
            this.adapter.notifyDataSetChanged();
            // With z true, callers such as activateItem select the item themselves, so
            // re-selection here is skipped.
            if (selectedId != -1 && !z) {
                selectMenuItem(selectedId, visible, null, true);
            }
        } else {
            this.adapter.notifyDataSetChanged();
        }
        // Refreshes the rows for the open item, for the view mode tab while tabs are blocked, or
        // for id 0 when nothing is open.
        if (!z) {
            MenuItem item3 = (this.selectedIndex < 0 || this.selectedIndex >= this.adapter.getCount()) ? null : this.adapter.getItem(this.selectedIndex);
            if (this.tabsBlocked) {
                getItemsView().refreshMenuItems(this.viewModeTabId);
            } else {
                ItemsMSTwoRowsToolbar itemsView = getItemsView();
                int itemId = item3 != null ? item3.getItemId() : 0;
                itemsView.refreshMenuItems(itemId);
            }
        }
        postInvalidate();
    }

    /**
     * The menu listener is kept by the helper, while the items view gets itemsListener, which
     * forwards to it and turns shown and hidden events into rowStateListener states.
     */
    @Override
    public void setListener(ToolbarMenu.MenuListener toolbarListener) {
        getTwoRowMenuHelper().listener = toolbarListener;
        getItemsView().setListener(this.itemsListener);
    }

    /**
     * Clears both indices so the restored state replaces the current selection, and keeps the
     * state in pendingState so onRowChanged can apply it again once the rows exist. A Parcelable
     * that is not a Bundle goes to the superclass unchanged.
     */
    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            try {
                Bundle bundle = (Bundle) parcelable;
                this.selectedIndex = -1;
                this.lastSelectedIndex = -1;
                this.pendingState = bundle.getSerializable("currentState");
                restoreState(this.pendingState);
                parcelable = bundle.getParcelable("instanceState");
            } catch (Exception e) {
                UiUtils.logError(e);
            }
        }
        super.onRestoreInstanceState(parcelable);
    }

    /**
     * Selects a tab by item id. z asks for the row area to be open and z2 is passed through as the
     * direction of the container animation. Hiding being disabled forces open, blocked tabs force
     * closed, and the blocked-tabs check comes second so it wins when both apply. Returns true
     * when an item with that id was found.
     */
    private boolean selectMenuItem(int itemId, boolean z, Animation.AnimationListener animationListener, boolean z2) {
        MenuItem2 extendedMenuItem;
        int position;
        if (this.hidingDisabled) {
            z = true;
        }
        if (this.tabsBlocked) {
            z = false;
        }
        if (this.adapter != null) {
            int count = this.adapter.getCount();
            // The special item is matched directly only while it is active; otherwise the first
            // visible submenu item with the id is used.
            if (this.activeSpecialItem == null || this.specialItem.getItemId() != itemId) {
                extendedMenuItem = null;
                for (int i2 = 0; i2 < count; i2++) {
                    MenuItem2 extendedMenuItem2 = (MenuItem2) this.adapter.getItem(i2);
                    if (extendedMenuItem2.hasSubMenu() && extendedMenuItem2.isVisible() && extendedMenuItem2.getItemId() == itemId) {
                        extendedMenuItem = extendedMenuItem2;
                        break;
                    }
                }
            } else {
                extendedMenuItem = this.specialItem;
            }
            if (extendedMenuItem != null) {
                int position2 = this.adapter.getPosition(extendedMenuItem);
                // The spinner moves without notifying, so onItemSelected does not run a second
                // selection on top of this one.
                this.spinner.setSelectionWONotify(position2);
                if (z) {
                    // Passing true for allowDisabled lets an explicitly requested item open even
                    // when it is disabled.
                    selectPosition(position2, false, true, false, true);
                    showToolbar(true, animationListener, true, z2);
                } else if (this.specialItem != null && itemId == this.specialItem.getItemId()) {
                    hideToolbarRoot(true, true, z2);
                } else {
                    // Any pending switch animation is cancelled so that only the newest row switch
                    // runs; the new one clears the field when its state is reported.
                    if (this.switchAnimation != null) {
                        this.switchAnimation.cancel();
                    }
                    this.switchAnimation = new RowAnimation(new RowSelectionListener(animationListener, this, position2), 0, new RowAnimation.RowStateListener() {
                        @Override
                        public final void onStateChanged(int state) {
                            SpinnerMSTwoRowsToolbar.this.switchAnimation = null;
                        }
                    });
                    hideToolbar(true, this.switchAnimation, true, z2);
                }
                setCheckedWONotify(z);
                return true;
            }
            // When the id is not found, selection falls back to the entry before the spinner's
            // current one, clamped into range; with the spinner at 0 it stays at 0, at 2 it moves
            // to 1. An id of -1 leaves everything as it is.
            if (itemId != -1) {
                int selectedItemPosition = this.spinner.getSelectedItemPosition() - 1;
                if (selectedItemPosition < 0) {
                    position = 0;
                } else {
                    position = selectedItemPosition >= this.spinner.getCount() ? this.spinner.getCount() - 1 : selectedItemPosition;
                }
                selectItemPosition(position, true, true);
                return false;
            }
        }
        return false;
    }

    /**
     * Uses buildState(true) so the current selection is saved ahead of the state kept from before
     * special mode. If anything throws, null is returned after logging.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putSerializable("currentState", buildState(true));
            return bundle;
        } catch (Exception e) {
            UiUtils.logError(e);
            return null;
        }
    }

    /**
     * Keeps the state as pendingState so a later row rebuild applies it again, then applies it
     * with z true.
     */
    @Override
    public final void restoreState(Serializable serializable) {
        try {
            this.pendingState = serializable;
            applyState(serializable, null, true);
        } catch (Exception e) {
            UiUtils.logError(e);
        }
    }

    /** The rows of the menu exist now: the spinner shows the state it was built with. */
    final void showMenu(ToolbarMenu menu, Serializable state) {
        if (menu == getTwoRowMenuHelper().menu) {
            applyState(state, null, false);
        }
    }

    /**
     * Applies a SaveState; null or any other type is ignored. Special mode is turned on only when
     * both blockTabsUsage and disableHiding are true, turned off when tabs are not blocked and
     * disableHiding equals the attribute default, and left unchanged otherwise. selectedIndex is
     * reset first, so the selection below is treated as a first opening, and prepareMenu(true)
     * then updates the listener and spinner without selecting again.
     */
    private void applyState(Serializable serializable, Animation.AnimationListener animationListener, boolean z) {
        if (serializable != null && (serializable instanceof SaveState)) {
            SaveState saveState = (SaveState) serializable;
            this.selectedIndex = -1;
            if (!saveState.blockTabsUsage || !saveState.disableHiding) {
                if (!saveState.blockTabsUsage && saveState.disableHiding == this.hidingDisabledByDefault) {
                    setSpecialMode(false);
                }
            } else {
                setSpecialMode(true);
            }
            selectMenuItem(saveState.activeMenuID, saveState.activeMenuVisible, animationListener, z);
            prepareMenu(true);
        }
    }

    /**
     * Built with recreate true, so the snapshot is taken from the current lastSelectedIndex rather
     * than from the previous snapshot.
     */
    private void saveStateBeforeSpecial() {
        this.stateBeforeSpecial = buildState(true);
    }

    @Override
    public synchronized Serializable getCurrentState() {
        return buildState(false);
    }

    @Override
    public synchronized void setStateBeforeSpecial(Serializable serializable) {
        this.stateBeforeSpecial = serializable;
    }

    @Override
    public synchronized Serializable getStateBeforeSpecial() {
        return buildState(false);
    }

    @Override
    public final synchronized Serializable buildState(boolean recreate) {
        try {
            // With recreate false the state saved before special mode takes precedence. With recreate
            // true the state is built from lastSelectedIndex and only falls back to stateBeforeSpecial.
            // If neither is available the result is null.
            if (!recreate && this.stateBeforeSpecial != null) {
                return this.stateBeforeSpecial;
            }
            if (this.lastSelectedIndex != -1 && this.adapter.getCount() > 0 && this.lastSelectedIndex < this.adapter.getCount()) {
                MenuItem item = this.adapter.getItem(this.lastSelectedIndex);
                if (item != null) {
                    // The visible flag records whether a row is open, so applying the state later
                    // reopens or closes the row area to match.
                    return new SaveState(item.getItemId(), this.selectedIndex != -1, this.hidingDisabled, this.tabsBlocked);
                }
            }
            if (this.stateBeforeSpecial != null) {
                return this.stateBeforeSpecial;
            }
        } catch (Exception e) {
            UiUtils.logError(e);
        }
        return null;
    }

    @Override
    public Menu getMenu() {
        return getTwoRowMenuHelper().menu;
    }

    /**
     * Spinner entry point: animates the row and refuses disabled items, unlike the call in
     * selectMenuItem.
     */
    public final void selectItemPosition(int position, boolean z, boolean z2) {
        selectPosition(position, z, z2, true, false);
    }

    /**
     * Marks a spinner position as chosen and selects its row in the items view. z controls
     * animation, openRow decides whether selectedIndex is set and the hider is checked, and z3
     * lets the row be selected visibly only together with openRow. Any Throwable is reported
     * through CrashReporter rather than logged.
     */
    private void selectPosition(int position, boolean z, boolean openRow, boolean z3, boolean allowDisabled) {
        if (position < 0) {
            return;
        }
        try {
            while (true) {
                if (position < 0) {
                    return;
                }
                int count = this.adapter.getCount();
                if (position >= count) {
                    return;
                }
                MenuItem2 extendedMenuItem = (MenuItem2) this.adapter.getItem(position);
                boolean isSpecial = this.specialItem != null && extendedMenuItem.equals(this.specialItem);
                // allowDisabled lets a disabled item through, which selectMenuItem relies on. The
                // special item is always let through, whatever its enabled state.
                if (!isSpecial && !extendedMenuItem.isEnabled() && !allowDisabled) {
                    // A disabled item that is not the open one is retried once, as the currently
                    // open index and without animation. The loop ends on the next pass, because
                    // either position equals selectedIndex or selectedIndex is -1 and the guard at
                    // the top returns.
                    if (this.selectedIndex != position) {
                        // disabled item: fall back to the currently open one
                        position = this.selectedIndex;
                        z = false;
                        continue;
                    }
                    for (int i2 = 0; i2 < count; i2++) {
                        MenuItem2 extendedMenuItem3 = (MenuItem2) this.adapter.getItem(i2);
                        if (!(this.specialItem != null && extendedMenuItem3.equals(this.specialItem))) {
                            extendedMenuItem3.isEnabled();
                        }
                    }
                    return;
                }
                boolean z5;
                // For regular items, z5 tells selectRow whether the row area was closed before.
                // The snapshot is updated after the indices so it names the new tab. The special
                // item leaves indices and snapshot untouched.
                if (!isSpecial) {
                    z5 = this.selectedIndex == -1;
                    this.lastSelectedIndex = position;
                    if (openRow) {
                        this.selectedIndex = position;
                    }
                    saveStateBeforeSpecial();
                } else {
                    z5 = true;
                }
                if (extendedMenuItem != null) {
                    if (openRow && z3) {
                        getItemsView().selectRow(extendedMenuItem.subMenuRowId, z5, z, true);
                    } else {
                        getItemsView().selectRow(extendedMenuItem.subMenuRowId, false, false, true);
                    }
                    updateMenuState();
                }
                setCheckedWONotify(openRow);
                invalidate();
                return;
            }
        } catch (Throwable th) {
            CrashReporter.report(th);
        }
    }

    @Override
    public final void updateMenuState() {
        try {
            prepareMenu(false);
        } catch (Exception e) {
            UiUtils.logError(e);
        }
    }

    /**
     * The spinner is wired to report selections even when the position is unchanged, so choosing
     * the current tab again still reopens its row.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            selectItemPosition(position, true, true);
        } catch (Exception e) {
            UiUtils.logError(e);
        }
    }

    /**
     * Opens or closes the row area. z is open or close and z2 is animate. With a special tab
     * active only the root is shown or hidden and the indices stay as they are. Otherwise an
     * invalid lastSelectedIndex is replaced by the spinner's position, or the call returns when
     * the adapter is empty.
     */
    private void toggleMenu(boolean z, boolean z2) {
        MenuItem2 extendedMenuItem;
        if (this.activeSpecialItem != null) {
            if (z) {
                showToolbarRoot(true, z2, false);
            } else {
                hideToolbarRoot(true, z2, false);
            }
        } else if (this.adapter == null) {
            return;
        } else {
            if (this.lastSelectedIndex == -1 || this.lastSelectedIndex >= this.adapter.getCount()) {
                if (this.adapter.getCount() == 0) {
                    return;
                }
                this.lastSelectedIndex = this.spinner.getSelectedItemPosition();
            }
            // While tabs are blocked the view mode tab is looked up in the full menu rather than
            // taken from the spinner entry.
            if (this.tabsBlocked) {
                extendedMenuItem = getTwoRowMenuHelper().menu.findItemById(this.viewModeTabId);
            } else {
                extendedMenuItem = (MenuItem2) this.adapter.getItem(this.lastSelectedIndex);
            }
            // Opening marks the last chosen tab as open and makes the items focusable and enabled;
            // closing sets selectedIndex to -1 and hides the root.
            if (z) {
                if (extendedMenuItem != null) {
                    getItemsView().selectRow(extendedMenuItem.subMenuRowId, true, z2, true);
                }
                this.selectedIndex = this.lastSelectedIndex;
                getItemsView().setAllItemsFocusable(true);
                getItemsView().setEnabled(true);
                updateMenuState();
            } else {
                this.selectedIndex = -1;
                hideToolbarRoot(true, true, z2);
            }
            // The snapshot is refreshed after a regular toggle, so it also records the new open or
            // closed state.
            if (extendedMenuItem != null && extendedMenuItem != this.specialItem) {
                saveStateBeforeSpecial();
            }
            setCheckedWONotify(z);
        }
    }

    /**
     * Acts only when the row area is open, so repeated calls do nothing; openMenu mirrors this for
     * the closed state.
     */
    @Override
    public final synchronized void closeMenu() {
        try {
            if (this.selectedIndex != -1) {
                toggleMenu(false, true);
            }
        } catch (Exception e) {
            UiUtils.logError(e);
        }
    }

    @Override
    public final synchronized void openMenu() {
        try {
            if (this.selectedIndex == -1) {
                toggleMenu(true, true);
            }
        } catch (Exception e) {
            UiUtils.logError(e);
        }
    }

    /**
     * Returns null before setup has run. A pending special tab removal is ended at once by calling
     * its end callback, and its delayed runnable is removed, before the items view starts the
     * action mode.
     */
    @Override
    public final synchronized ActionMode startActionMode(ActionMode.Callback callback, CharSequence charSequence) {
        if (!this.initialized) {
            return null;
        }
        if (this.finishAnimation != null) {
            try {
                this.finishAnimation.onAnimationEnd(null);
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }
        removeCallbacks(this.finishSpecialRunnable);
        return getItemsView().startActionMode(callback, charSequence);
    }

    /**
     * Shows a special tab with the given title and row. The first call creates the special item,
     * appends it as the last spinner entry and saves the spinner background before clearing it;
     * later calls reuse the item. The spinner is made unclickable and unfocusable so other tabs
     * cannot be picked. The item's id is the row id, and activeSpecialItem is set before
     * selectMenuItem so the lookup takes the special branch.
     */
    @Override
    public final synchronized void setTooltip(CharSequence text, int rowId) {
        this.menuHelper.setSpecialTitle(text, rowId);
        Context context = getContext();
        ToolbarMenu toolbarMenu = new ToolbarMenu(context);
        if (this.specialItem == null) {
            this.specialItem = toolbarMenu.createItem(context);
            this.adapter.add(this.specialItem);
            this.spinnerBackground = this.spinner.getBackground();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.spinner.setBackgroundDrawable(null);
            } else {
                this.spinner.setBackground(null);
            }
        }
        this.spinner.setClickable(false);
        this.spinner.setFocusable(false);
        setFocusable(false);
        this.specialItem.subMenuRowId = rowId;
        this.specialItem.setItemId(rowId);
        this.specialItem.setTitle(text);
        setCheckedWONotify(true);
        this.adapter.notifyDataSetChanged();
        this.spinner.setSelectionWONotify(this.adapter.getCount() - 1);
        this.activeSpecialItem = this.specialItem;
        selectMenuItem(this.specialItem.getItemId(), true, null, false);
    }

    /**
     * Runs initHiderButton first so the button exists when possible, then sets clickable, enabled
     * and, if configured, the alpha.
     */
    private void setHiderButtonEnabled(boolean z) {
        initHiderButton();
        if (this.hiderButton != null) {
            this.hiderButton.setClickable(z);
            this.hiderButton.setEnabled(z);
            if (this.useAlphaForDisable) {
                ViewUtils.setAlpha(this.hiderButton, z ? 1.0f : DEFAULT_HIDER_ALPHA);
            }
        }
    }

    /**
     * Starts removing the special tab: the helper hides it, the listener is wrapped in a
     * RowAnimation whose state callback clears the pending animations, and finishSpecialRunnable
     * runs after 70 ms.
     */
    @Override
    public final synchronized void animateRemoval(Animation.AnimationListener animationListener) {
        this.menuHelper.hideSpecialTab();
        this.finishAnimation = new RowAnimation(animationListener, 0, this.finishStateListener);
        postDelayed(this.finishSpecialRunnable, 70L);
    }

    /**
     * Ends the special tab at once instead of after the delay and locks activateItem until
     * endInitialization is called. The lock is set even when no special tab is active.
     */
    @Override
    public final synchronized void finishSpecialTab() {
        this.updatesLocked = true;
        try {
            if (this.activeSpecialItem != null) {
                removeCallbacks(this.finishSpecialRunnable);
                this.finishSpecialRunnable.run();
            }
        } catch (Exception e) {
            UiUtils.logError(e);
        }
    }

    @Override
    public final synchronized void endInitialization() {
        this.updatesLocked = false;
    }

    /**
     * Each call gets a fresh CloseAnimationListener, because the field is cleared right after use.
     */
    private void hideToolbarRoot(boolean z, boolean z2, boolean z3) {
        if (this.closeListener == null) {
            this.closeListener = new CloseAnimationListener(this);
        }
        hideToolbar(true, this.closeListener, z2, z3);
        this.closeListener = null;
    }

    /**
     * Hides the row area. Items are reset and made unfocusable even when hiding is disabled, but
     * then nothing else happens. A root with left and right both 0 has no layout yet, so it is not
     * animated. Without a container or animation the items are hidden at once and state 2 is
     * reported; with z2 false the container is left as is and state 2 is reported. Hiding goes
     * through the container's open call with state 2.
     */
    private synchronized void hideToolbar(boolean z, Animation.AnimationListener animationListener, boolean z2, boolean z3) {
        getItemsView().setAllItemsFocusable(false);
        getItemsView().reset();
        if (this.hidingDisabled) {
            return;
        }
        View toolbarRootView = getToolbarRootView();
        if (toolbarRootView.getLeft() == 0 && toolbarRootView.getRight() == 0) {
            z = false;
        }
        if (!z || !(toolbarRootView instanceof MSToolbarContainer)) {
            getItemsView().hide();
            this.rowStateListener.onStateChanged(2);
            return;
        }
        if (z2) {
            ((MSToolbarContainer) toolbarRootView).open(new RowAnimation(animationListener, 2, this.rowStateListener), z3);
        } else {
            this.rowStateListener.onStateChanged(2);
        }
    }

    /**
     * Shows with a fresh CloseAnimationListener; animateRow passes animate as z and the direction
     * as z3.
     */
    private void showToolbarRoot(boolean z, boolean z2, boolean z3) {
        showToolbar(z, new CloseAnimationListener(this), z2, z3);
    }

    @Override
    public final void animateRow(boolean animate, boolean directionToRight) {
        showToolbarRoot(animate, true, directionToRight);
    }

    /**
     * Counterpart of hideToolbar with state 1: the items are shown before the container's close
     * call runs the animation, and with no container or no animation state 1 is reported at once.
     */
    private synchronized void showToolbar(boolean z, Animation.AnimationListener animationListener, boolean z2, boolean z3) {
        getItemsView().setAllItemsFocusable(true);
        getItemsView().reset();
        View toolbarRootView = getToolbarRootView();
        if (toolbarRootView.getLeft() == 0 && toolbarRootView.getRight() == 0) {
            z = false;
        }
        if (!z || !(toolbarRootView instanceof MSToolbarContainer)) {
            getItemsView().show(false);
            this.rowStateListener.onStateChanged(1);
            return;
        }
        getItemsView().show(false);
        if (z2) {
            ((MSToolbarContainer) toolbarRootView).close(new RowAnimation(animationListener, 1, this.rowStateListener), z3);
        } else {
            this.rowStateListener.onStateChanged(1);
        }
    }

    /**
     * Returns the view stored in the item's tag, searching the main menu first and then the items
     * view's special menu; returns null when there is no menu, no match or no tag.
     */
    @Override
    public final View findViewForId(int id) {
        try {
            ToolbarMenu toolbarMenu = getTwoRowMenuHelper().menu;
            if (toolbarMenu == null) {
                return null;
            }
            MenuItem2 item = toolbarMenu.findItemById(id);
            if (item != null) {
                ItemsMSTwoRowsToolbar.ItemTag itemTag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();
                if (itemTag == null) {
                    return null;
                }
                return itemTag.view;
            }
            MenuItem2 item2 = getItemsView().getSpecialMenu().findItemById(id);
            if (item2 != null) {
                ItemsMSTwoRowsToolbar.ItemTag itemTag2 = (ItemsMSTwoRowsToolbar.ItemTag) item2.getTag();
                if (itemTag2 == null) {
                    return null;
                }
                return itemTag2.view;
            }
        } catch (Exception e) {
            UiUtils.logError(e);
        }
        return null;
    }

    /**
     * Called through the StateChanger. When obj is this view, the change started here, so the menu
     * is not toggled again, which avoids a loop. State 1 opens and any other state closes. The
     * state is always passed on to rowStateListener, which drops repeats.
     */
    @Override
    public final void setState(int state, Object obj) {
        if (obj != this) {
            toggleMenu(state == 1, false);
            setCheckedWONotify(state == 1);
        }
        this.rowStateListener.onStateChanged(state);
    }

    @Override
    public void setStateChanger(StateChanger stateChanger) {
        this.stateChanger = stateChanger;
    }

    /**
     * The listener is removed while the checked state changes so onCheckedChanged does not call
     * toggleMenu, then this view is attached again.
     */
    public void setCheckedWONotify(boolean checked) {
        initHiderButton();
        if (this.hiderButton instanceof CompoundButton) {
            ((CompoundButton) this.hiderButton).setOnCheckedChangeListener(null);
            ((CompoundButton) this.hiderButton).setChecked(checked);
            ((CompoundButton) this.hiderButton).setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            toggleMenu(isChecked, true);
        } catch (Exception e) {
            UiUtils.logError(e);
        }
    }

    /**
     * Selects and opens the row of the given id; showItem can also make a hidden item visible
     * first, and selectItem opens the row only when toolbarState is 1.
     */
    @Override
    public final synchronized boolean selectById(int id) {
        return showItem(id, false);
    }

    @Override
    public final boolean showItem(int id, boolean makeVisible) {
        return activateItem(id, makeVisible, true);
    }

    @Override
    public final boolean selectItem(int id) {
        return activateItem(id, false, this.toolbarState == 1);
    }

    /**
     * Shared path for the three public selection calls. It returns false while updates are locked,
     * when no menu or adapter exists yet, or when the id is not in the menu. While tabs are
     * blocked, a request for another tab is stored instead: with viewModeTabId 9 and id 4,
     * pendingSavedState becomes SaveState(4, true, hidingDisabled, false) and true is returned
     * with no change on screen.
     */
    private boolean activateItem(int i, boolean z, boolean z2) {
        if (this.updatesLocked) {
            return false;
        }
        getContext();
        try {
            if (this.tabsBlocked && i != this.viewModeTabId) {
                this.pendingSavedState = new SaveState(i, true, this.hidingDisabled, false);
                return true;
            }
            ToolbarMenu toolbarMenu = getTwoRowMenuHelper().menu;
            if (toolbarMenu == null) {
                return false;
            }
            if (this.adapter == null) {
                return false;
            }
            MenuItem2 item = toolbarMenu.findItemById(i);
            if (item == null) {
                return false;
            }
            if (z) {
                item.setVisible(true);
            }
            // Runs after setVisible so a newly visible item is already in the adapter when
            // selectMenuItem searches it; true skips the re-selection that selectMenuItem performs
            // next.
            updateSpinnerItems(true);
            return selectMenuItem(i, z2, null, false);
        } catch (Exception e) {
            UiUtils.logError(e);
            return false;
        }
    }

    /**
     * Enables or disables both the spinner and the row items, then refreshes the menu state.
     */
    @Override
    public void setAllItemsEnabled(boolean enabled) {
        try {
            this.spinner.setEnabled(enabled);
            getItemsView().setAllItemsEnabled(enabled);
            updateMenuState();
        } catch (Exception e) {
            UiUtils.logError(e);
        }
    }

    /**
     * The container's own open state takes precedence; without a container the open row index
     * decides. Errors are logged and reported as closed.
     */
    @Override
    public final boolean isMenuOpen() {
        try {
            View toolbarRootView = getToolbarRootView();
            if (toolbarRootView instanceof MSToolbarContainer) {
                return ((MSToolbarContainer) toolbarRootView).isOpen();
            }
            return this.selectedIndex != -1;
        } catch (Exception e) {
            UiUtils.logError(e);
            return false;
        }
    }

    /**
     * With both indices cleared, getCurrentState returns stateBeforeSpecial if set; otherwise
     * buildState yields null and applyState does nothing.
     */
    @Override
    public final void resetSelection() {
        this.lastSelectedIndex = -1;
        this.selectedIndex = -1;
        applyState(getCurrentState(), null, false);
    }

    /**
     * All listeners share one list, which is registered with the root each time one is added;
     * removal passes that same list to the root.
     */
    @Override
    public final void addStateListener(ListenerRegistry.StateListener stateListener) {
        if (this.stateListeners == null) {
            this.stateListeners = new ListenerList();
        }
        this.stateListeners.add(stateListener);
        View toolbarRootView = getToolbarRootView();
        if (toolbarRootView instanceof ListenerRegistry) {
            ((ListenerRegistry) toolbarRootView).addListener(this.stateListeners);
        }
    }

    @Override
    public final void removeStateListener(ListenerRegistry.StateListener stateListener) {
        if (this.stateListeners != null) {
            this.stateListeners.remove(stateListener);
        }
        View toolbarRootView = getToolbarRootView();
        if (toolbarRootView instanceof ListenerRegistry) {
            ((ListenerRegistry) toolbarRootView).removeListener(this.stateListeners);
        }
    }

    @Override
    public void setAllItemsEnabledItemsOnlyWOUpdate(boolean enabled) {
        getItemsView().setAllItemsEnabled(enabled);
    }

    @Override
    public final void refreshItems() {
        getItemsView().refresh();
    }

    @Override
    public final void setItemsRow(int row) {
        getItemsView().setItemsRow(row);
    }

    /**
     * The spinner counts as a single row, so every row index maps to the spinner in getRowItem and
     * getRowChild.
     */
    @Override
    public int getRows() {
        return 1;
    }

    /**
     * Requires lastSelectedIndex to be a valid adapter position; getSelected instead returns -1
     * while no row is open.
     */
    @Override
    public int getLastSelected() {
        return this.adapter.getItem(this.lastSelectedIndex).getItemId();
    }

    @Override
    public int getSelected() {
        if (this.selectedIndex == -1) {
            return -1;
        }
        return this.adapter.getItem(this.selectedIndex).getItemId();
    }

    @Override
    public long getActionsLastTouchEventTimeStamp() {
        return getItemsView().getLastTouchEventTimeStamp();
    }

    @Override
    public final void setViewModeTab(int tabId) {
        setActiveMenuInternal(tabId, true);
    }

    /**
     * Enters view mode on the given tab. The current state is saved as pendingSavedState unless it
     * already names this tab; when called from setup with z false, an existing pending state is
     * kept. Example: current tab 3 and i 9 save the state for 3. showItem opens the tab before
     * tabsBlocked is set, because selectMenuItem forces rows closed once tabs are blocked.
     */
    private void setActiveMenuInternal(int i, boolean z) {
        if (z || this.pendingSavedState == null) {
            SaveState currentState = (SaveState) getCurrentState();
            if (currentState == null || currentState.activeMenuID != i) {
                this.pendingSavedState = currentState;
            }
        }
        this.viewModeTabId = i;
        showItem(this.viewModeTabId, true);
        this.tabsBlocked = true;
        this.viewModeActive = true;
        if (this.hiderButton != null) {
            this.hiderButton.setClickable(false);
        }
        // In view mode the hider button stops responding to clicks and is hidden.
        ItemsMSTwoRowsToolbar.hideView(this.hiderButton);
    }

    /**
     * Only acts before setup: it disables the hider, sets its checked state silently and shows it
     * unless hiding is disabled.
     */
    @Override
    public final void setInitialState(boolean open) {
        if (!this.initialized) {
            setHiderButtonEnabled(false);
            setCheckedWONotify(open);
            if (!this.hidingDisabled) {
                ItemsMSTwoRowsToolbar.showView(this.hiderButton);
            }
        }
    }

    /**
     * Special mode blocks tabs and disables hiding; leaving it restores the attribute default and
     * hides or shows the hider to match. The snapshot is taken after the flags change, so it
     * carries the new values. The hider stays clickable only outside special mode and when hiding
     * is allowed by default.
     */
    @Override
    public final void setSpecialMode(boolean special) {
        if (special) {
            this.tabsBlocked = true;
            this.hidingDisabled = true;
            ItemsMSTwoRowsToolbar.hideView(this.hiderButton);
        } else {
            this.tabsBlocked = false;
            this.hidingDisabled = this.hidingDisabledByDefault;
            updateMenuState();
            if (this.hidingDisabledByDefault) {
                ItemsMSTwoRowsToolbar.hideView(this.hiderButton);
            } else {
                ItemsMSTwoRowsToolbar.showView(this.hiderButton);
            }
        }
        saveStateBeforeSpecial();
        if (this.hiderButton != null) {
            this.hiderButton.setClickable(!special && !this.hidingDisabledByDefault);
        }
    }

    @Override
    public final boolean isSpecialMode() {
        return this.tabsBlocked;
    }

    @Override
    public void setHideToolbarManager(HideManager.OutsideTouchListener hideToolbarManager) {
        getItemsView().setOutsideHideManager(hideToolbarManager);
    }

    @Override
    public final View getRowItem(int row) {
        return this.spinner;
    }

    @Override
    public final View getRowChild(int row) {
        return this.spinner;
    }

    /**
     * Chooses the focus target: the view with defaultFocusId inside the root while tabs are
     * blocked, the spinner in regular mode with no special menu if it can take focus, otherwise
     * the items view. A null result makes the callers use the action mode bar instead.
     */
    private Object getViewForRequestFocus() {
        getContext();
        if (this.tabsBlocked) {
            return getToolbarRootView().findViewById(this.defaultFocusId);
        }
        if (!this.viewModeActive && getItemsView().getSpecialMenu() == null) {
            if (ViewUtils.canTakeFocus(this.spinner)) {
                return this.spinner;
            }
            return null;
        }
        return getItemsView();
    }

    private View getFocusableView() {
        Object viewForRequestFocus = getViewForRequestFocus();
        if (viewForRequestFocus instanceof View) {
            return (View) viewForRequestFocus;
        }
        View view = null;
        if (viewForRequestFocus == null) {
            view = getRootView().findViewById(R.id.action_mode_bar);
        }
        return view;
    }

    @Override
    public final boolean hasFocusInside() {
        View focusableView = getFocusableView();
        return focusableView != null && focusableView.hasFocus();
    }

    /**
     * A View target gets requestFocusFromTouch; the action mode bar fallback gets a plain
     * requestFocus.
     */
    @Override
    public final void requestFocusInside() {
        Object viewForRequestFocus = getViewForRequestFocus();
        if (viewForRequestFocus instanceof View) {
            ((View) viewForRequestFocus).requestFocusFromTouch();
        } else if (viewForRequestFocus == null) {
            View findViewById = getRootView().findViewById(R.id.action_mode_bar);
            if (findViewById != null) {
                findViewById.requestFocus();
            }
        }
    }

    /**
     * Created lazily and linked back to this toolbar so the helper can call into it.
     */
    @Override
    public TwoRowMenuHelper getTwoRowMenuHelper() {
        if (this.menuHelper == null) {
            this.menuHelper = new TwoRowMenuHelper(getContext());
            this.menuHelper.toolbar = this;
        }
        return this.menuHelper;
    }

    /**
     * Adopts the helper's row mode and runs setup at once; setup does nothing if that mode is 0 or
     * setup has already completed.
     */
    @Override
    public void setTwoRowMenuHelper(TwoRowMenuHelper twoRowMenuHelper) {
        this.menuHelper = twoRowMenuHelper;
        this.menuHelper.toolbar = this;
        this.rows = this.menuHelper.rowMode;
        setup(getTwoRowMenuHelper().menu, getTwoRowMenuHelper().hiddenIds);
    }

    /**
     * Serializable selection: the tab's item id, whether its row is open, and the hiding and
     * tab-blocking flags that applyState uses to choose special mode.
     */
    protected static class SaveState implements Serializable {
        private static final long serialVersionUID = 969483804643133071L;
        int activeMenuID = -1;
        boolean activeMenuVisible = false;
        boolean disableHiding = false;
        boolean blockTabsUsage = false;

        public SaveState(int activeMenuID, boolean activeMenuVisible, boolean disableHiding, boolean blockTabsUsage) {
            this.activeMenuID = activeMenuID;
            this.activeMenuVisible = activeMenuVisible;
            this.disableHiding = disableHiding;
            this.blockTabsUsage = blockTabsUsage;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SaveState) {
                SaveState saveState = (SaveState) obj;
                // Two states are equal when all four fields match; any other object falls back to
                // identity equality.
                return saveState.activeMenuVisible == this.activeMenuVisible && saveState.activeMenuID == this.activeMenuID && saveState.disableHiding == this.disableHiding && saveState.blockTabsUsage == this.blockTabsUsage;
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "SaveState(activeMenuID:" + this.activeMenuID + ", activeMenuVisible:" + this.activeMenuVisible + ", disableHiding:" + this.disableHiding + ", blockTabsUsage:" + this.blockTabsUsage + ", hash:" + hashCode() + ")";
        }
    }

    /**
     * Last state given to restoreState, applied again after each row mode change.
     */
    private Serializable pendingState = null;
    /**
     * A click opens or closes the row area depending on isMenuOpen.
     */
    private View.OnClickListener hiderClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (SpinnerMSTwoRowsToolbar.this.isMenuOpen()) {
                SpinnerMSTwoRowsToolbar.this.closeMenu();
            } else {
                SpinnerMSTwoRowsToolbar.this.openMenu();
            }
            System.gc();
        }
    };
    /**
     * Set at the end of setup; listener callbacks for menu creation and item selection are skipped
     * until then.
     */
    private boolean initialized = false;
    Object lock = new Object();
    AnimationListenerWrapper finishAnimation = null;
    /**
     * Any state report from the removal animation cancels and clears both the switch and finish
     * animations, so neither runs again later.
     */
    RowAnimation.RowStateListener finishStateListener = new RowAnimation.RowStateListener() {
        @Override
        public final void onStateChanged(int i) {
            if (SpinnerMSTwoRowsToolbar.this.switchAnimation != null) {
                SpinnerMSTwoRowsToolbar.this.switchAnimation.cancel();
            }
            SpinnerMSTwoRowsToolbar.this.switchAnimation = null;
            if (SpinnerMSTwoRowsToolbar.this.finishAnimation != null) {
                SpinnerMSTwoRowsToolbar.this.finishAnimation.cancel();
            }
            SpinnerMSTwoRowsToolbar.this.finishAnimation = null;
        }
    };

    /**
     * Both return this view: getReference serves as the source identity given to the StateChanger,
     * getInstance as the monitor in finishSpecialRunnable.
     */
    protected SpinnerMSTwoRowsToolbar getReference() {
        return this;
    }

    SpinnerMSTwoRowsToolbar getInstance() {
        return this;
    }

    /**
     * Reports shown (1) and hidden (2) once per change; lastState drops repeats. Nothing is
     * recorded while no menu listener is set, so the first state after a listener is set is always
     * delivered. The StateChanger is told with this view as source, which setState uses to skip
     * toggling again.
     */
    RowAnimation.RowStateListener rowStateListener = new RowAnimation.RowStateListener() {
        int lastState = -1;

        @Override
        public final void onStateChanged(int i) {
            ToolbarMenu.MenuListener toolbarListener = SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().listener;
            if (toolbarListener != null && this.lastState != i) {
                this.lastState = i;
                if (i == 1) {
                    SpinnerMSTwoRowsToolbar.this.shown = true;
                    try {
                        toolbarListener.onShown();
                    } catch (Exception e) {
                        UiUtils.logError(e);
                    }
                } else if (i == 2) {
                    SpinnerMSTwoRowsToolbar.this.shown = false;
                    try {
                        toolbarListener.onHidden();
                    } catch (Exception e2) {
                        UiUtils.logError(e2);
                    }
                }
                if (SpinnerMSTwoRowsToolbar.this.stateChanger != null) {
                    SpinnerMSTwoRowsToolbar.this.stateChanger.changeState(i, SpinnerMSTwoRowsToolbar.this.getReference());
                }
            }
        }
    };
    /**
     * Ends the special tab while holding the same monitor as the synchronized methods. Indices are
     * cleared and the spinner's background, clickability and focus come back before the earlier
     * state is rebuilt.
     */
    Runnable finishSpecialRunnable = new Runnable() {
        @Override
        public final void run() {
            synchronized (SpinnerMSTwoRowsToolbar.this.getInstance()) {
                SpinnerMSTwoRowsToolbar.this.lastSelectedIndex = -1;
                SpinnerMSTwoRowsToolbar.this.selectedIndex = -1;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    SpinnerMSTwoRowsToolbar.this.spinner.setBackgroundDrawable(SpinnerMSTwoRowsToolbar.this.spinnerBackground);
                } else {
                    SpinnerMSTwoRowsToolbar.this.spinner.setBackground(SpinnerMSTwoRowsToolbar.this.spinnerBackground);
                }
                SpinnerMSTwoRowsToolbar.this.spinner.setClickable(true);
                SpinnerMSTwoRowsToolbar.this.spinner.setFocusable(true);
                SpinnerMSTwoRowsToolbar.this.setFocusable(true);
                SpinnerMSTwoRowsToolbar.this.activeSpecialItem = null;
                MenuItem2 extendedMenuItem = SpinnerMSTwoRowsToolbar.this.specialItem;
                // activeSpecialItem is already null at this point. buildState(false) therefore
                // returns stateBeforeSpecial when it is set, which restores the menu that was
                // active before special mode.
                Serializable saveState = SpinnerMSTwoRowsToolbar.this.buildState(false);
                SpinnerMSTwoRowsToolbar.this.specialItem = null;
                // The saved tab is kept, but its hiding and blocking flags are replaced by the
                // current ones, and with keepItemsVisible the open flag follows the current row
                // state.
                if (saveState instanceof SaveState) {
                    if (SpinnerMSTwoRowsToolbar.this.keepItemsVisible) {
                        ((SaveState) saveState).activeMenuVisible = SpinnerMSTwoRowsToolbar.this.isMenuOpen();
                    }
                    ((SaveState) saveState).disableHiding = SpinnerMSTwoRowsToolbar.this.hidingDisabled;
                    ((SaveState) saveState).blockTabsUsage = SpinnerMSTwoRowsToolbar.this.tabsBlocked;
                }
                // The state is applied while the special item is still in the adapter; it is
                // removed only afterwards, and the spinner entries are then rebuilt with
                // re-selection.
                SpinnerMSTwoRowsToolbar.this.applyState(saveState, SpinnerMSTwoRowsToolbar.this.finishAnimation, false);
                SpinnerMSTwoRowsToolbar.this.adapter.remove(extendedMenuItem);
                SpinnerMSTwoRowsToolbar.this.updateSpinnerItems(false);
            }
        }
    };
    /**
     * Forwards items view events to the menu listener kept by the helper and logs its exceptions.
     * Shown and hidden events go through rowStateListener, and item selection and menu creation
     * pass only after setup.
     */
    ToolbarMenu.MenuListener itemsListener = new ToolbarMenu.MenuListener() {
        @Override
        public final void onShown() {
            SpinnerMSTwoRowsToolbar.this.rowStateListener.onStateChanged(1);
        }

        @Override
        public final void onHidden() {
            SpinnerMSTwoRowsToolbar.this.rowStateListener.onStateChanged(2);
        }

        @Override
        public final void onItemSelected(MenuItem menuItem, View view) {
            ToolbarMenu.MenuListener toolbarListener = SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().listener;
            if (toolbarListener != null && SpinnerMSTwoRowsToolbar.this.initialized) {
                try {
                    toolbarListener.onItemSelected(menuItem, view);
                } catch (Exception e) {
                    UiUtils.logError(e);
                }
            }
        }

        @Override
        public final void onMenuCreated(Menu menu, int i) {
            ToolbarMenu.MenuListener toolbarListener = SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().listener;
            if (toolbarListener != null && SpinnerMSTwoRowsToolbar.this.initialized) {
                try {
                    toolbarListener.onMenuCreated(menu, i);
                } catch (Exception e) {
                    UiUtils.logError(e);
                }
            }
        }

        @Override
        public final void onMenuPrepared(Menu menu) {
            ToolbarMenu.MenuListener toolbarListener = SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().listener;
            if (toolbarListener != null) {
                try {
                    toolbarListener.onMenuPrepared(menu);
                } catch (Exception e) {
                    UiUtils.logError(e);
                }
            }
        }

        @Override
        public final void onMenuUpdated(Menu menu) {
            ToolbarMenu.MenuListener toolbarListener = SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().listener;
            if (toolbarListener != null) {
                try {
                    toolbarListener.onMenuUpdated(menu);
                } catch (Exception e) {
                    UiUtils.logError(e);
                }
            }
        }

        @Override
        public final void onMenuClosed(Menu menu) {
            ToolbarMenu.MenuListener toolbarListener = SpinnerMSTwoRowsToolbar.this.getTwoRowMenuHelper().listener;
            if (toolbarListener != null) {
                try {
                    toolbarListener.onMenuClosed(menu);
                } catch (Exception e) {
                    UiUtils.check(false);
                }
            }
        }
    };
}

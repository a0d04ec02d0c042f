/*
 * Shows tabs for a two-row toolbar: each top-level menu item with a submenu gets a tab in a
 * horizontal scroll view, and its submenu becomes a row of an ItemsMSTwoRowsToolbar found in the
 * root view by id. Clicks go through onClick, which checks the tab, selects its row and shows or
 * hides the rows by animating the toolbar root, then reports shown or hidden to the menu listener.
 * buildState packs the open and last tab ids and the mode flags into a SaveState, and applyState
 * replays it. setTooltip appends a temporary special tab that hideRunnable removes; special and
 * view modes lock the tabs.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.ListenerRegistry;
import com.dalnevia.android.ui.StateChangeable;
import com.dalnevia.android.ui.StateChanger;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.menu.Menu2;
import com.dalnevia.android.ui.menu.MenuItem2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class TabsMSTwoRowsToolbar extends LinearLayout implements View.OnClickListener, RowContainer, TwoRowToolbar, StateChangeable {
    /**
     * Background alpha for a tab drawn as disabled by refreshMenuItems: 0.3f * 255 is 76.5, which
     * the int cast truncates to 76.
     */
    private static final int DISABLED_ALPHA = (int) (0.3f * 255);
    private static final int ENABLED_ALPHA = 255;
    /**
     * Given to the special tab by setTooltip; createMoreMenuItem reuses it through specialTabId
     * for the dropdown entry.
     */
    private static final int SPECIAL_TAB_ID = R.id.special_tab_id;
    /**
     * Created by populateMenu, like the arrows, itemsContainer and moreButton; until then these
     * stay null.
     */
    TabsMSTwoRowsToolbar.GradientScrollView scrollView;
    View leftScrollButton;
    View rightScrollButton;
    LinearLayout itemsContainer;
    int animationId;
    int itemsViewId;
    /**
     * Resolved lazily by getItemsView from itemsViewId; it holds one row per tab submenu.
     */
    ItemsMSTwoRowsToolbar itemsView;
    int buttonLayoutId;
    int separatorId;
    private int hideActionsButtonId;
    private View hideButton;
    Drawable separatorDrawable;
    DisplayMetrics displayMetrics;
    /**
     * Last tab-area child after populateMenu; only onLayout's compact path makes it VISIBLE, and
     * updateMenuState sets it back to GONE.
     */
    ToggleButton moreButton;
    int moreTabTitleId;
    /**
     * Dropdown returned by the items view when the more button is clicked; onConfigurationChanged
     * dismisses it.
     */
    PopupWindow morePopup;
    MenuAdapter moreAdapter;
    int scrollBackgroundId;
    /**
     * Color of a ColorDrawable background, or 0 for any other background, which turns the edge
     * fades off.
     */
    int backgroundColor;
    LinearGradient leftGradient;
    LinearGradient rightGradient;
    /**
     * The extra tab added by setTooltip and removed by hideRunnable; it is non-null exactly while
     * that tab is in itemsContainer.
     */
    ToggleButton specialButton;
    int toolbarRootViewId;
    View toolbarRootView;
    int viewModeTabId;
    int defaultNewViewModeFocusableViewId;
    int buttonBackgroundId;
    int specialTabId;
    /**
     * True in special or view mode. Tab clicks then no longer select rows, and showItem only
     * records requests for tabs other than the view-mode tab.
     */
    private boolean blockTabsUsage;
    /**
     * Snapshot of the tab state taken on tab clicks. While a special tab exists, buildState(false)
     * returns it instead of a fresh state.
     */
    Serializable stateBeforeSpecial;
    /**
     * State saved when special or view mode starts; setSpecialMode(false, true) restores it.
     */
    private Serializable savedSpinnerState;
    /**
     * When true, hideRunnable sets the restored open flag from the rows' current state instead of
     * keeping the snapshot's value.
     */
    boolean keepItemsVisibility;
    private boolean disableHiding;
    /**
     * Value of the disableHiding attribute; disableHiding goes back to it when special mode ends.
     */
    private boolean disableHidingDefault;
    /**
     * initViews and onConfigurationChanged set it to false. While it is false, onLayout skips the
     * more-button fitting, and the arrows, fades and scrolling stay active.
     */
    boolean compact;
    public boolean scrollable;
    boolean useAlphaForDisable;
    private boolean rtl;
    /**
     * Off-screen buttons inflated from the tab and more layouts. measureButton sets their text to
     * measure widths, and the tab button's left padding sets the fade and scroll thresholds.
     */
    ToggleButton tabMeasureButton;
    ToggleButton moreMeasureButton;
    private int contentWidth;
    private int contentHeight;
    /**
     * Horizontal margins of the tab layout, added to every measured width.
     */
    private int leftMargin;
    private int rightMargin;
    private ListenerList menuListener;
    /**
     * Set by finishSpecialTab and cleared by endInitialization; while it is set, showItem, and so
     * selectById, return false.
     */
    private boolean selectionBlocked;
    StateChanger stateChanger;
    /**
     * Tag key that marks a programmatic click: performCheck stores Boolean true under it, and
     * onClick clears the tag and skips the interactivity check.
     */
    private int performClickTagKey;
    /**
     * Set by enterViewMode; outside blocked mode it makes getViewForRequestFocus choose the items
     * view.
     */
    private boolean specialTabRequested;
    /**
     * Last restored state; onRowChanged applies it again once the rows are set up.
     */
    private Serializable pendingState;
    private TwoRowMenuHelper menuHelper;
    private View lastVisibleView;
    private View firstVisibleView;
    /**
     * Makes the compact path of onLayout re-fit the tabs even when the width is unchanged.
     */
    boolean needsLayout;
    /**
     * Makes onLayout scroll the selected or special tab into view; set by showItem, and by
     * scrollToSelected when the root is not shown.
     */
    private boolean scrollPending;
    /**
     * Set once populateMenu has built the views; it stops a second build and gates some listener
     * calls.
     */
    private boolean viewsBuilt;

    /**
     * Row mode from onRowChanged or the helper; populateMenu builds nothing while it is 0.
     */
    int rowMode;
    /**
     * Wraps the listener passed to animateRemoval; hideRunnable passes it to applyState, and
     * startActionMode ends it early.
     */
    AnimationListenerWrapper pendingAnimation;
    /**
     * Fallback for isMenuOpen when the root is not an MSToolbarContainer;
     * selectionAnimationListener sets it true on shown and false on hidden.
     */
    boolean specialMenuVisible;
    RowAnimation.RowStateListener dismissListener;
    /**
     * Menu item id of the tab whose rows are open, or -1 when none is. Each tab button carries its
     * item id, so findViewById on this value returns the tab.
     */
    int selectedRowIndex = -1;
    /**
     * Id of the last tab opened; it is kept when the rows are hidden, so openMenu and the hide
     * button can reopen that tab.
     */
    int lastSelectedIndex = -1;

    /**
     * Each constructor sets the same defaults and listeners, then reads the attributes before
     * initViews, because initViews inflates the buttonLayoutId read there. With a null
     * AttributeSet, only the attribute defaults apply.
     */
    public TabsMSTwoRowsToolbar(Context context) {
        super(context);
        this.rtl = false;
        this.selectionBlocked = false;
        this.stateChanger = new StateChanger();
        this.performClickTagKey = "forcePerformClick".hashCode();
        this.specialTabRequested = false;
        this.keepItemsVisibility = false;
        this.needsLayout = false;
        this.scrollPending = false;
        this.viewsBuilt = false;
        this.specialMenuVisible = true;
        this.pendingAnimation = null;
        // Any reported row state cancels and drops the pending removal animation.
        this.dismissListener = new RowAnimation.RowStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (pendingAnimation != null) {
                    pendingAnimation.cancel();
                }

                pendingAnimation = null;
            }
        };
        // Click handler for the hide button. With a special tab it clicks that tab. Otherwise it
        // clicks the last selected tab, which opens its rows when they are closed and hides them
        // when that tab is open. Forced true means onClick still applies the interactivity check.
        this.moreClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (specialButton != null) {
                    performCheck(specialButton, true);
                } else if (lastSelectedIndex != -1) {
                    selectTab(lastSelectedIndex, true);
                }

                System.gc();
            }
        };
        this.readAttributes(context, null);
        this.initViews();
    }

    public TabsMSTwoRowsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.rtl = false;
        this.selectionBlocked = false;
        this.stateChanger = new StateChanger();
        this.performClickTagKey = "forcePerformClick".hashCode();
        this.specialTabRequested = false;
        this.keepItemsVisibility = false;
        this.needsLayout = false;
        this.scrollPending = false;
        this.viewsBuilt = false;
        this.specialMenuVisible = true;
        this.pendingAnimation = null;
        this.dismissListener = new RowAnimation.RowStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (pendingAnimation != null) {
                    pendingAnimation.cancel();
                }

                pendingAnimation = null;
            }
        };
        this.moreClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (specialButton != null) {
                    performCheck(specialButton, true);
                } else if (lastSelectedIndex != -1) {
                    selectTab(lastSelectedIndex, true);
                }

                System.gc();
            }
        };
        this.readAttributes(context, attrs);
        this.initViews();
    }

    public TabsMSTwoRowsToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.rtl = false;
        this.selectionBlocked = false;
        this.stateChanger = new StateChanger();
        this.performClickTagKey = "forcePerformClick".hashCode();
        this.specialTabRequested = false;
        this.keepItemsVisibility = false;
        this.needsLayout = false;
        this.scrollPending = false;
        this.viewsBuilt = false;
        this.specialMenuVisible = true;
        this.pendingAnimation = null;
        this.dismissListener = new RowAnimation.RowStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (pendingAnimation != null) {
                    pendingAnimation.cancel();
                }

                pendingAnimation = null;
            }
        };
        this.moreClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (specialButton != null) {
                    performCheck(specialButton, true);
                } else if (lastSelectedIndex != -1) {
                    selectTab(lastSelectedIndex, true);
                }

                System.gc();
            }
        };
        this.readAttributes(context, attrs);
        this.initViews();
    }

    /**
     * Shows and enables, or hides and disables, a scroll arrow. INVISIBLE rather than GONE keeps
     * the arrow's space, so the scroll view's width does not change as the arrows toggle.
     */
    private static void setVisibilityState(boolean state, View v) {
        v.setEnabled(state);
        v.setClickable(state);
        if (state) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Reads the layout direction, creates the more adapter and inflates the two measuring buttons
     * without attaching them. Inflating with this as parent gives them LinearLayout params, so the
     * margin cast works.
     */
    private void initViews() {
        Configuration configuration = this.getContext().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The check above means API 18 or newer.
            this.rtl = configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        this.displayMetrics = new DisplayMetrics();
        int orientation = configuration.orientation;
        this.compact = false;
        this.scrollable = false;
        this.moreAdapter = new MenuAdapter(this.getContext(), R.layout.mstrt_tab_spinner_dropdown_item);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService("layout_inflater");
        this.tabMeasureButton = (ToggleButton) inflater.inflate(buttonLayoutId, this, false);
        this.moreMeasureButton = (ToggleButton) inflater.inflate(R.layout.mstrt_tab_more_btn, this, false);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.tabMeasureButton.getLayoutParams();
        this.leftMargin = lp.leftMargin;
        this.rightMargin = lp.rightMargin;
        ((WindowManager) this.getContext().getSystemService("window")).getDefaultDisplay().getMetrics(this.displayMetrics);
        this.setHorizontalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

    }

    /**
     * Builds the two edge fades from the background color. The left fade goes from opaque to
     * transparent across half the scroll view's height, the right one the other way, both placed
     * on the current contentRect. Example: height 48 and contentRect 200..500 give a left shader
     * from 199 to 225 and a right one from 475 to 501.
     */
    private void updateGradients() {
        try {
            if (this.backgroundColor == 0 || this.scrollView == null) {
                return;
            }

            // Masking with 0xFFFFFF keeps the color channels but clears alpha, giving the fully
            // transparent end of each fade.
            int color = this.backgroundColor & 16777215;
            float fadeSize = ((float) this.scrollView.getMeasuredHeight()) / 2.0F;
            RectF r = new RectF();
            r.set(this.scrollView.contentRect);
            r.right = r.left + fadeSize;
            this.leftGradient = new LinearGradient(r.left - 1.0F, r.centerY(), r.right + 1.0F, r.centerY(), this.backgroundColor, color, Shader.TileMode.REPEAT);
            r.set(this.scrollView.contentRect);
            r.left = r.right - fadeSize;
            this.rightGradient = new LinearGradient(r.left - 1.0F, r.centerY(), r.right + 1.0F, r.centerY(), color, this.backgroundColor, Shader.TileMode.REPEAT);
        } catch (Exception e) {
            return;
        }

    }

    /**
     * The arrows are shown only in scrollable mode; after that, the scroll position decides their
     * visibility state.
     */
    private void updateScrollButtons() {
        if (!this.scrollable) {
            ViewUtils.hide(this.leftScrollButton);
            ViewUtils.hide(this.rightScrollButton);
        } else {
            ViewUtils.show(this.leftScrollButton);
            ViewUtils.show(this.rightScrollButton);
        }

    }

    /**
     * Reads the MSTwoRowsToolbar attributes. Most default to 0, and checks against 0 elsewhere
     * skip the separator, scroll background, view mode and hide button, while a 0 root id means
     * the parent. The tab layout defaults to mstrt_tab_btn and useAlphaForDisable to true.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        this.itemsViewId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_itemsId, 0);
        this.buttonLayoutId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_buttonId, R.layout.mstrt_tab_btn);
        this.separatorId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_separatorId, 0);
        this.scrollBackgroundId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_scrollBg, 0);
        this.animationId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_animation, 0);
        this.toolbarRootViewId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_toolbarRootViewId, 0);
        this.viewModeTabId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_view_mode_tabId, 0);
        this.useAlphaForDisable = typedArray.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_useAlphaForDisable, true);
        this.buttonBackgroundId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_buttonBackgroundId, 0);
        this.keepItemsVisibility = typedArray.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_keepItemsVisibilityAfterFinishingTwoRowActionMode, this.keepItemsVisibility);
        this.hideActionsButtonId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_hideActionsButtonId, 0);
        this.moreTabTitleId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_moreTabTitle, 0);
        if (this.separatorId != 0) {
            this.separatorDrawable = context.getResources().getDrawable(this.separatorId);
        }

        // Both start from the attribute; setSpecialMode changes disableHiding and later resets it
        // to the default.
        this.disableHiding = this.disableHidingDefault = typedArray.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_disableHiding, false);
        this.defaultNewViewModeFocusableViewId = typedArray.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_defaultNewViewModeFocusableViewId, 0);
        typedArray.recycle();
    }

    /**
     * Looks the items view up in the root view and caches it once found. Before it is in the
     * hierarchy this returns null and retries on the next call. A found view with no toolbar is
     * bound to this one.
     */
    protected ItemsMSTwoRowsToolbar getItemsView() {
        if (this.itemsView == null) {
            this.itemsView = (ItemsMSTwoRowsToolbar) this.getRootView().findViewById(this.itemsViewId);
            if (this.itemsView != null && this.itemsView.getToolbar() == null) {
                this.itemsView.setToolbar(this);
            }
        }

        return this.itemsView;
    }

    /**
     * Uses the view with toolbarRootViewId, or the parent when that id is 0, and caches it. If it
     * is StateChangeable, it gets this toolbar's StateChanger and this toolbar registers on it, so
     * state changes reach setState.
     */
    protected View getToolbarRootView() {
        if (this.toolbarRootView == null) {
            this.toolbarRootView = (View) (this.toolbarRootViewId != 0 ? this.getRootView().findViewById(this.toolbarRootViewId) : this.getParent());
            if (this.toolbarRootView instanceof StateChangeable && this.stateChanger != null) {
                ((StateChangeable) this.toolbarRootView).setStateChanger(this.stateChanger);
                this.stateChanger.register(this);
            }
        }

        return this.toolbarRootView;
    }

    /**
     * Reacts only when the row mode changes. The work is posted to run later on the UI thread. The
     * helper then gets the items view and row ids and sets up the rows, and pendingState is
     * reapplied so a state restored earlier takes effect on the new rows.
     */
    @Override
    public final void onRowChanged(int rowMode, final int[] rowIds) {
        if (this.rowMode != rowMode) {
            this.rowMode = rowMode;
            this.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        TabsMSTwoRowsToolbar.this.getTwoRowMenuHelper().itemsView = TabsMSTwoRowsToolbar.this.getItemsView();
                        TabsMSTwoRowsToolbar.this.getTwoRowMenuHelper().setRowIds(rowIds);
                        TabsMSTwoRowsToolbar.this.getTwoRowMenuHelper().setupRows(TabsMSTwoRowsToolbar.this.rowMode, new RowUpdateCallback(TabsMSTwoRowsToolbar.this));
                        if (pendingState != null) {
                            TabsMSTwoRowsToolbar.this.restoreState(pendingState);
                        }
                    } catch (Exception e) {
                        UiUtils.logException(e);
                    }

                }
            });
        }

    }

    /**
     * Builds the bar once, and only after a nonzero row mode. The order is left arrow, weighted
     * scroll view holding itemsContainer, right arrow. Inside the container go one tab per submenu
     * item, a separator before each tab whose menu index is above 0, and then the more button.
     * Each tab's ItemTag points back to its button, and each submenu is added as a row of the
     * items view.
     */
    private void populateMenu(final ToolbarMenu menu, boolean selectFirst, Collection<Integer> hiddenItems) {
        if (this.rowMode != 0 && !this.viewsBuilt) {
            Context context = this.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            this.setBaselineAligned(false);
            this.setOrientation(HORIZONTAL);
            this.scrollView = new GradientScrollView(this.getContext());
            // Width 0 with weight 1 lets the scroll view take all the width left between the two
            // arrows.
            LayoutParams scrollViewLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F);
            this.scrollView.setLayoutParams(scrollViewLayoutParams);
            this.scrollView.setHorizontalScrollBarEnabled(false);
            this.itemsContainer = new LinearLayout(this.getContext());
            this.itemsContainer.setBaselineAligned(false);
            this.itemsContainer.setOrientation(HORIZONTAL);
            this.scrollView.addView(this.itemsContainer);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Tabs follow the locale while the toolbar itself, set to LTR in initViews, keeps
                // the arrows fixed.
                this.scrollView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                this.itemsContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            }

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
            this.leftScrollButton = layoutInflater.inflate(R.layout.mstrt_left_scroll_btn, this, false);
            this.rightScrollButton = layoutInflater.inflate(R.layout.mstrt_right_scroll_btn, this, false);
            this.updateScrollButtons();
            OnClickListener scrollClickListener = new ScrollButtonListener(this);
            this.leftScrollButton.setOnClickListener(scrollClickListener);
            this.rightScrollButton.setOnClickListener(scrollClickListener);
            this.updateGradients();
            this.updateHideButton();
            this.setHiderButtonEnabled(true);
            if (this.scrollBackgroundId != 0) {
                this.setBackgroundResource(this.scrollBackgroundId);
            }

            // Only a plain color background can be faded; any other drawable stores 0, which
            // disables the gradients. updateGradients ran above before this value was set, so the
            // fades are built later by onSizeChanged and scroll updates.
            Drawable backgroundDrawable = this.getBackground();
            if (backgroundDrawable instanceof ColorDrawable) {
                this.backgroundColor = ((ColorDrawable) backgroundDrawable).getColor();
            } else {
                this.backgroundColor = 0;
            }

            this.addView(this.leftScrollButton);
            this.addView(this.scrollView);
            this.addView(this.rightScrollButton);
            int size = menu.size();
            // Each item with no submenu, and each submenu row added here, counts this down once,
            // with setupRowsRunnable (which posts an IdsUpdateTask) passed alongside. A submenu
            // item that already has a row id does not count down.
            final AtomicInteger menuItemsCount = new AtomicInteger(size);
            final Runnable setupRowsRunnable = new Runnable() {
                @Override
                public void run() {
                    TabsMSTwoRowsToolbar.this.post(new IdsUpdateTask(TabsMSTwoRowsToolbar.this));
                }
            };
            ToggleButton firstButton = null;
            boolean firstFound = false;

            for (int i = 0; i < size; ++i) {
                MenuItem2 item = menu.getItemAt(i);
                // Items without a submenu get no tab.
                if (!item.hasSubMenu()) {
                    ItemsMSTwoRowsToolbar.countDownAndRun(menuItemsCount, setupRowsRunnable);
                } else {
                    View actionView = MenuItemCompat.getActionView(item);
                    ToggleButton toggleButton;
                    // A ToggleButton action view is reused as the tab; anything else, including no
                    // view, is replaced by a button from buttonLayoutId.
                    if (actionView != null && actionView instanceof ToggleButton) {
                        toggleButton = (ToggleButton) actionView;
                    } else {
                        toggleButton = null;
                    }

                    if (toggleButton == null) {
                        toggleButton = (ToggleButton) inflater.inflate(this.buttonLayoutId, this, false);
                    }

                    CharSequence title;
                    // A title resource id takes precedence over the plain title.
                    if (item.getTitleId() != 0) {
                        title = context.getText(item.getTitleId());
                    } else {
                        title = item.getTitle();
                    }

                    toggleButton.setTextOn(title);
                    toggleButton.setTextOff(title);
                    toggleButton.setText(title);
                    toggleButton.setContentDescription(title);
                    toggleButton.setChecked(false);
                    // The separator item gets a button but no click listener.
                    if (item.getItemId() != R.id.separator) {
                        toggleButton.setOnClickListener(this);
                    }

                    // The button's id is the item id. onClick, findViewById and the selected ids
                    // all rely on this match.
                    toggleButton.setId(item.getItemId());
                    ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();
                    if (tag == null) {
                        tag = new ItemsMSTwoRowsToolbar.ItemTag();
                    }

                    tag.view = toggleButton;
                    // The separator is 1.5 dp wide, so density 2.0 gives 3 px, and height -1 is
                    // MATCH_PARENT. tag.separator lets refreshMenuItems hide it together with its
                    // tab.
                    if (i > 0 && this.separatorDrawable != null) {
                        ImageView imageView = new ImageView(context);
                        LayoutParams layoutParams = new LayoutParams((int) (this.displayMetrics.density * 1.5F), -1);
                        imageView.setLayoutParams(layoutParams);
                        imageView.setImageDrawable(this.separatorDrawable);
                        this.itemsContainer.addView(imageView);
                        tag.separator = imageView;
                    }

                    this.itemsContainer.addView(toggleButton);
                    item.setTag(tag);
                    // A submenu is added only once. If this tab's own id is among the hidden ids,
                    // its submenu is added with no hidden ids at all.
                    if (item.hasSubMenu() && item.subMenuRowId == -1) {
                        Menu2 subMenu = (Menu2) item.getSubMenu();
                        Collection<Integer> finalHiddenItems = hiddenItems;
                        if (hiddenItems.contains(item.getItemId())) {
                            finalHiddenItems = TwoRowMenuHelper.EMPTY_IDS;
                        }

                        item.subMenuRowId = this.getItemsView().addMenu(subMenu, () -> {
                            ItemsMSTwoRowsToolbar.countDownAndRun(menuItemsCount, setupRowsRunnable);
                        }, finalHiddenItems);
                    }

                    // The first tab is remembered for selectFirst unless tabs are blocked.
                    if (!firstFound && !this.blockTabsUsage) {
                        firstButton = toggleButton;
                        firstFound = true;
                    }
                }
            }

            // Clicked programmatically, so the check runs even if the tab is not yet interactive.
            if (firstButton != null && selectFirst) {
                this.performCheck(firstButton, false);
            }

            // Added after all tabs; setTooltip later appends the special tab after it.
            this.moreButton = (ToggleButton) inflater.inflate(R.layout.mstrt_tab_more_btn, this, false);
            this.moreButton.setOnClickListener(this);
            this.itemsContainer.addView(this.moreButton);
            this.getTwoRowMenuHelper().initMenu();
            this.viewsBuilt = true;
            // A view-mode tab from the attributes locks the bar into view mode right away.
            if (this.viewModeTabId != 0) {
                this.enterViewMode(this.viewModeTabId, false);
            }
        }

    }

    /**
     * Looks the hide button up once in the root view and clears any text so no label is shown. Its
     * click goes to moreClickListener, and it is GONE when hiding is disabled.
     */
    private void updateHideButton() {
        if (this.hideActionsButtonId != 0 && this.hideButton == null) {
            this.hideButton = this.getRootView().findViewById(this.hideActionsButtonId);
            if (this.hideButton instanceof TextView) {
                ((TextView) this.hideButton).setText("");
            }

            if (this.hideButton instanceof ToggleButton) {
                ((ToggleButton) this.hideButton).setTextOff((CharSequence) null);
                ((ToggleButton) this.hideButton).setTextOn((CharSequence) null);
            }

            this.hideButton.setOnClickListener(this.moreClickListener);
            this.hideButton.setVisibility(this.disableHiding ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Runs only when the helper has a menu and a listener and this bar or the items view is
     * visible. Once the views exist, the listener gets onMenuCreated with the open tab id, or 0
     * when none is open. The more button is reset to hidden and unchecked with its default title,
     * and then every tab is refreshed.
     */
    @Override
    public final void updateMenuState() {
        ToolbarMenu menu = this.getTwoRowMenuHelper().menu;
        if (menu != null) {
            ToolbarMenu.MenuListener listener = this.getTwoRowMenuHelper().listener;

            try {
                if (this.getVisibility() == View.VISIBLE || this.getItemsView().getVisibility() == View.VISIBLE) {
                    if (listener != null) {
                        if (this.viewsBuilt) {
                            listener.onMenuCreated(menu, this.selectedRowIndex == -1 ? 0 : this.selectedRowIndex);
                        }

                        if (this.moreButton != null) {
                            this.moreButton.setVisibility(View.GONE);
                            this.moreButton.setText(this.getContext().getString(this.moreTabTitleId));
                            this.moreButton.setChecked(false);
                            this.moreButton.setEnabled(this.isEnabled());
                        }

                        this.refreshMenuItems();
                    }
                }
            } catch (Exception e) {
                UiUtils.logException(e);
            }

        }
    }

    /**
     * Syncs each tab with its menu item: visibility, focus pairs, enabled state, disabled alpha,
     * checked state and separator. It then refreshes the items view's row, picks a neighbour when
     * the open tab became hidden, and updates the scroll arrows.
     */
    private void refreshMenuItems() {
        ToolbarMenu menu = this.getTwoRowMenuHelper().menu;
        if (menu != null) {
            if (this.specialButton != null) {
                this.specialButton.setVisibility(View.VISIBLE);
            }

            int size = menu.size();
            boolean enabled = this.isEnabled();
            View previousVisible = null;
            View lastLinked = null;
            int selectedRowHiddenItem = -1;

            for (int i = 0; i < size; ++i) {
                MenuItem2 item = menu.getItemAt(i);
                ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();
                if (tag != null) {
                    View button = tag.view;
                    // Read as (button visible) != item visible, so the visibility is written only
                    // when the two differ.
                    if (button.getVisibility() == View.VISIBLE != item.isVisible()) {
                        button.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
                    }

                    boolean visible = button.getVisibility() == View.VISIBLE;
                    // The first visible tab starts the chain; each later visible tab is passed to
                    // linkFocus with the previous one.
                    if (visible && previousVisible == null) {
                        this.firstVisibleView = button;
                        previousVisible = button;
                    } else if (visible) {
                        ItemsMSTwoRowsToolbar.linkFocus(previousVisible, button);
                        previousVisible = button;
                        lastLinked = previousVisible;
                    }

                    if (item.isVisible()) {
                        // True when the button's enabled state differs from what the item and the
                        // bar want. The button is updated only when tabs are not blocked (or this
                        // is the open tab) and no special tab is shown.
                        boolean enabledTab = button.isEnabled() != (item.isEnabled() && enabled);
                        if (enabledTab && (!this.blockTabsUsage || this.selectedRowIndex == button.getId()) && this.specialButton == null) {
                            button.setEnabled(enabled && item.isEnabled());
                        }

                        if (item.isIconChanged()) {
                            item.clearIconChanged();
                        }

                        int desiredAlpha;
                        // With useAlphaForDisable, a tab whose enabled state lags, or any tab
                        // while a special tab exists, gets alpha 76 if its item or the bar is
                        // disabled or a special tab exists; otherwise it gets 255. Example: while
                        // a special tab is shown, every visible tab gets 76.
                        if (this.useAlphaForDisable && (enabledTab || this.specialButton != null) && (!item.isEnabled() || !enabled || this.specialButton != null)) {
                            desiredAlpha = DISABLED_ALPHA;
                        } else {
                            desiredAlpha = ENABLED_ALPHA;
                        }

                        // The last applied alpha is kept in the R.id.viewAlpha tag, so the
                        // background is touched only on change; a missing tag counts as 255.
                        Object alpha = button.getTag(R.id.viewAlpha);
                        int currentAlpha;
                        if (alpha instanceof Integer) {
                            currentAlpha = (Integer) alpha;
                        } else {
                            currentAlpha = ENABLED_ALPHA;
                        }

                        if (desiredAlpha != currentAlpha) {
                            button.getBackground().setAlpha(desiredAlpha);
                            button.setTag(R.id.viewAlpha, desiredAlpha);
                        }

                        if (item.isCheckable() && button instanceof ToggleButton) {
                            ((ToggleButton) button).setChecked(item.isChecked());
                        }
                    } else if (this.selectedRowIndex == button.getId()) {
                        selectedRowHiddenItem = i;
                    }

                    if (tag.separator != null) {
                        tag.separator.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
                    }
                }

                // These run on every pass of the loop; after the last item they pair the last
                // linked tab with the first visible one. With a single visible tab, lastLinked
                // stays null.
                this.lastVisibleView = lastLinked;
                ItemsMSTwoRowsToolbar.linkFocus(this.lastVisibleView, this.firstVisibleView);
            }

            // A special tab is put into the focus pairs between the last tab and the first, and
            // becomes the last.
            if (this.specialButton != null) {
                ItemsMSTwoRowsToolbar.linkFocus(this.lastVisibleView, this.specialButton);
                ItemsMSTwoRowsToolbar.linkFocus(this.specialButton, this.firstVisibleView);
                this.lastVisibleView = this.specialButton;
            }

            // In blocked mode the items view refreshes the view-mode tab's row; otherwise it gets
            // the open tab id, or 0 when none is open.
            this.getItemsView().refreshMenuItems(this.blockTabsUsage ? this.viewModeTabId : (this.selectedRowIndex == -1 ? 0 : this.selectedRowIndex));
            // The selected tab became hidden: select the nearest visible tab instead
            if (selectedRowHiddenItem != -1 && this.specialButton == null) {
                int newIndex = selectedRowHiddenItem + 1;

                // Searches outward, one step back and then one step forward each turn. Example:
                // with size 6 and the hidden tab at 3, it checks 2, 4, 1, 5, 0 and clicks the
                // first visible item that has a view. The loop ends once both sides run out.
                for (int i = selectedRowHiddenItem - 1; i >= 0 || newIndex < size; --i) {
                    if (i >= 0) {
                        MenuItem2 backwardItem = menu.getItemAt(i);
                        if (backwardItem.isVisible()) {
                            ItemsMSTwoRowsToolbar.ItemTag backwardButton = (ItemsMSTwoRowsToolbar.ItemTag) backwardItem.getTag();
                            if (backwardButton != null && backwardButton.view != null) {
                                this.performCheck(backwardButton.view, false);
                                break;
                            }
                        }
                    }

                    if (newIndex < size) {
                        MenuItem2 forwardItem = menu.getItemAt(newIndex);
                        if (forwardItem.isVisible()) {
                            ItemsMSTwoRowsToolbar.ItemTag forwardButton = (ItemsMSTwoRowsToolbar.ItemTag) forwardItem.getTag();
                            if (forwardButton != null && forwardButton.view != null) {
                                this.performCheck(forwardButton.view, false);
                                break;
                            }
                        }
                    }

                    ++newIndex;
                }
            }

            // The left arrow shows when scrolled away from 0; the right arrow shows while content
            // extends past the viewport. Example: scrollX 100, width 300 and container 500 show
            // both; at scrollX 200, 500 is not below 500, so the right arrow hides.
            this.needsLayout = true;
            if (!this.compact && this.scrollable) {
                setVisibilityState(this.scrollView.getScrollX() != 0, this.leftScrollButton);
                setVisibilityState(this.scrollView.getScrollX() + this.scrollView.getWidth() < this.itemsContainer.getWidth(), this.rightScrollButton);
            }

            this.postInvalidate();
        }
    }

    /**
     * Handles clicks on tabs, the special tab and the more button. A Boolean true tag from
     * performCheck marks a programmatic click. The tag is cleared so it counts once, intercept
     * becomes false, the interactivity check is skipped, and false is passed on to animateRow and
     * selectRow.
     */
    @Override
    public void onClick(View view) {
        Object interceptTag = view.getTag(this.performClickTagKey);
        boolean intercept;
        if (interceptTag != null) {
            view.setTag(this.performClickTagKey, null);
            if (interceptTag instanceof Boolean) {
                intercept = !(Boolean) interceptTag;
            } else {
                intercept = true;
            }
        } else {
            intercept = true;
        }

        // A user click on a non-interactive view is undone: CompoundButton toggles before its
        // listener runs, so the toggle is reversed here.
        if (intercept && !ViewUtils.isInteractive(view)) {
            if (view instanceof CompoundButton) {
                CompoundButton checkBox = (CompoundButton) view;
                checkBox.setChecked(!checkBox.isChecked());
            }
            return;
        }

        try {
            ToolbarMenu menu = this.getTwoRowMenuHelper().menu;
            // Brings the clicked view into view before any state change.
            this.scrollView.scrollIntoView(view);
            if (view instanceof ToggleButton) {
                ToggleButton clickedButtonTwoRow = (ToggleButton) view;
                boolean firstSelection = false;
                if (this.isEnabled() && menu != null) {
                    // For the special tab, its new checked state decides. Checked shows the rows.
                    // Unchecked is undone when hiding is disabled and hides the rows otherwise.
                    // The hide button mirrors the result.
                    if (this.specialButton != null && view == this.specialButton) {
                        if (clickedButtonTwoRow.isChecked()) {
                            this.animateRow(true, intercept);
                            this.setCheckedWONotify(true);
                            return;
                        }

                        if (this.disableHiding) {
                            clickedButtonTwoRow.setChecked(true);
                            return;
                        }

                        this.hideSpecialTab();
                        this.setCheckedWONotify(false);
                        return;
                    }

                    // Any other click resets the more button to unchecked and enabled.
                    if (this.moreButton != null) {
                        this.moreButton.setEnabled(true);
                        this.moreButton.setChecked(false);
                    }

                    // The popup is kept so onConfigurationChanged can dismiss it; this click
                    // selects nothing by itself.
                    if (clickedButtonTwoRow.equals(this.moreButton)) {
                        this.morePopup = this.getItemsView().showDropdown(clickedButtonTwoRow, this.moreAdapter, new MoreItemsListener(this), -clickedButtonTwoRow.getMeasuredHeight());
                        return;
                    }

                    int newTabId = clickedButtonTwoRow.getId();
                    MenuItem2 clickedItemTwoRow = menu.findItemById(newTabId);
                    if (clickedItemTwoRow != null) {
                        // Clicking the open tab hides its rows unless hiding is disabled, in which
                        // case the tab is simply re-checked. The tab stays in lastSelectedIndex so
                        // it can be reopened; in blocked mode the rows are not hidden here.
                        if (newTabId == this.selectedRowIndex) {
                            // selected tab was deselected and rows were hidden
                            if (this.disableHiding) {
                                clickedButtonTwoRow.setChecked(true);
                            } else {
                                if (!this.blockTabsUsage) {
                                    this.hideSpecialTab();
                                }

                                clickedButtonTwoRow.setChecked(false);
                                this.lastSelectedIndex = this.selectedRowIndex;
                                this.selectedRowIndex = -1;
                                this.setCheckedWONotify(false);
                            }
                        } else {
                            // Switching tabs unchecks the old tab by id, and firstSelection tells
                            // the items view that no row was open before. Row selection is skipped
                            // in blocked mode, but the ids are still updated before
                            // updateMenuState runs.
                            if (this.selectedRowIndex != -1) {
                                ToggleButton oldTab = (ToggleButton) this.findViewById(this.selectedRowIndex);
                                oldTab.setChecked(false);
                            } else {
                                firstSelection = true;
                            }

                            clickedButtonTwoRow.setChecked(true);
                            if (!this.blockTabsUsage) {
                                this.getItemsView().selectRow(clickedItemTwoRow.subMenuRowId, firstSelection, true, intercept);
                            }

                            this.setCheckedWONotify(true);
                            this.selectedRowIndex = newTabId;
                            this.lastSelectedIndex = newTabId;
                            this.updateMenuState();
                        }

                        // With a special tab and an existing snapshot this stores that snapshot
                        // again; otherwise it stores a fresh state.
                        this.stateBeforeSpecial = this.getCurrentState();
                    } else {
                        // A button with no matching menu item does not stay checked.
                        clickedButtonTwoRow.setChecked(false);
                    }
                } else {
                    // When the bar is disabled or has no menu, the toggle is undone.
                    clickedButtonTwoRow.setChecked(!clickedButtonTwoRow.isChecked());
                }
            }

            System.gc();
            this.invalidate();
        } catch (Exception e) {
            UiUtils.logException(e);
        }
    }

    /**
     * Reads the menuHelper field directly, so the helper must already exist. The items view gets
     * menuClickListener, which forwards events to the listener stored here.
     */
    @Override
    public void setListener(ToolbarMenu.MenuListener listener) {
        this.menuHelper.listener = listener;
        this.getItemsView().setListener(this.menuClickListener);
    }

    /**
     * Runs only after the views exist. It recomputes RTL, resets compact and scrollable, and
     * dismisses the more popup. When the helper has no special tab index, it reselects the open
     * tab, or hides the rows when none is open. Otherwise it refreshes and scrolls to the special
     * tab.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (this.viewsBuilt) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && this.itemsContainer != null) {
                this.rtl = newConfig.getLayoutDirection() == 1;
            }

            int orientation = newConfig.orientation;
            this.compact = false;
            this.scrollable = false;
            this.updateScrollButtons();
            this.needsLayout = true;

            try {
                if (this.morePopup != null) {
                    this.morePopup.dismiss();
                }

                if (this.menuHelper.specialTabIndex == -1) {
                    this.selectRowById(this.selectedRowIndex, (Animation.AnimationListener) null, false);
                } else {
                    this.updateMenuState();
                    this.scrollToSelected();
                }
            } catch (Exception e) {
                UiUtils.logException(e);
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Accepts the Bundle written by onSaveInstanceState. The SaveState is applied now and also
     * kept in pendingState for onRowChanged, and the inner parcel goes to super. selectedRowIndex
     * is cleared first so selectRowById unchecks no stale tab.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            try {
                Bundle bundle = (Bundle) state;
                this.selectedRowIndex = -1;
                this.pendingState = bundle.getSerializable("currentState");
                this.restoreState(this.pendingState);
                state = bundle.getParcelable("instanceState");
            } catch (Exception e) {
                UiUtils.logException(e);
            }
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Always saves a fresh state (recreate true), never the pre-special snapshot; returns null if
     * building fails.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        try {
            Bundle bundle = new Bundle();
            bundle.putParcelable("instanceState", super.onSaveInstanceState());
            bundle.putSerializable("currentState", this.buildState(true));
            return bundle;
        } catch (Exception e) {
            UiUtils.logException(e);
        }
        return null;
    }

    @Override
    public Menu getMenu() {
        return this.getTwoRowMenuHelper().menu;
    }

    /**
     * Applies the state with unsubscribe true, which reaches openTabs and the container animation.
     */
    @Override
    public final synchronized void restoreState(Serializable state) {
        try {
            this.applyState(state, (Animation.AnimationListener) null, true);
        } catch (Exception e) {
            UiUtils.logException(e);
        }

    }

    /** The rows of the menu exist now: the tabs show the state they were built with. */
    final void showMenu(ToolbarMenu menu, Serializable state) {
        // A state for a menu other than the helper's current one is ignored.
        if (menu == this.getTwoRowMenuHelper().menu) {
            this.applyState(state, (Animation.AnimationListener) null, false);
        }
    }

    /**
     * Only a SaveState is used; null or other types do nothing. The mode changes only when a flag
     * differs: blocked plus hiding disabled enters special mode, unblocked with the default hiding
     * flag leaves it, and any other mix keeps the mode. setSpecialMode gets animate false, so it
     * does not call restoreState again. Then the saved tab is reselected if its rows were open;
     * otherwise -1 hides the rows.
     */
    private void applyState(Serializable state, Animation.AnimationListener animListener, boolean unsubscribe) {
        if (state != null && state instanceof SpinnerMSTwoRowsToolbar.SaveState) {
            SpinnerMSTwoRowsToolbar.SaveState saveState = (SpinnerMSTwoRowsToolbar.SaveState) state;
            if (this.disableHiding != saveState.disableHiding || this.blockTabsUsage != saveState.blockTabsUsage) {
                if (saveState.blockTabsUsage && saveState.disableHiding) {
                    this.setSpecialMode(true, false);
                } else if (!saveState.blockTabsUsage && saveState.disableHiding == this.disableHidingDefault) {
                    this.setSpecialMode(false, false);
                }
            }

            if (saveState.activeMenuVisible) {
                this.selectRowById(saveState.activeMenuID, animListener, unsubscribe);
            } else {
                this.selectRowById(-1, animListener, unsubscribe);
            }
        }

    }

    @Override
    public synchronized Serializable getCurrentState() {
        return this.buildState(false);
    }

    /**
     * Same result as getCurrentState: the snapshot while a special tab exists and one was taken,
     * otherwise a fresh state.
     */
    @Override
    public synchronized Serializable getStateBeforeSpecial() {
        return this.buildState(false);
    }

    /**
     * Replaces the snapshot that buildState returns while a special tab exists.
     */
    @Override
    public synchronized void setStateBeforeSpecial(Serializable state) {
        this.stateBeforeSpecial = state;
    }

    /**
     * Returns a fresh SaveState when recreate is true, no special tab exists, or no snapshot was
     * taken. It holds the last tab id, whether a tab is open, and the two mode flags. Otherwise it
     * returns the snapshot itself, the same object that showItem and hideRunnable later modify. An
     * exception gives null.
     */
    @Override
    public final synchronized Serializable buildState(boolean recreate) {
        try {
            if (recreate || this.specialButton == null || this.stateBeforeSpecial == null) {
                return new SpinnerMSTwoRowsToolbar.SaveState(this.lastSelectedIndex, this.selectedRowIndex != -1, this.disableHiding, this.blockTabsUsage);
            }

            return this.stateBeforeSpecial;
        } catch (Exception e) {
            UiUtils.logException(e);
            return null;
        }
    }

    /**
     * Unchecks the open tab and clears selectedRowIndex, so the click that follows is handled as a
     * first selection. An id of -1 hides the rows and unchecks the hide button. A found tab is
     * clicked programmatically, and animListener is ended at once with a null animation. An id
     * with no view returns false after the old tab was already unchecked.
     */
    private boolean selectRowById(int id, Animation.AnimationListener animListener, boolean unsubscribe) {
        ToggleButton button = (ToggleButton) this.findViewById(id);
        if (this.selectedRowIndex != -1) {
            View oldButton = this.findViewById(this.selectedRowIndex);
            if (oldButton instanceof ToggleButton) {
                ((ToggleButton) oldButton).setChecked(false);
            }
        }

        this.selectedRowIndex = -1;
        if (id == -1) {
            this.openTabs(true, animListener, unsubscribe);
            this.setCheckedWONotify(false);
            return true;
        } else if (button != null) {
            this.performCheck(button, false);
            if (animListener != null) {
                animListener.onAnimationEnd((Animation) null);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Clicks the tab of the item with this id, passing animate as forced, so true keeps the
     * interactivity check. An id with no item fails inside the try and is only logged.
     */
    public final synchronized void selectTab(int id, boolean animate) {
        try {
            ToolbarMenu menu = this.getTwoRowMenuHelper().menu;
            if (menu != null) {
                MenuItem2 mi = menu.findItemById(id);
                ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) mi.getTag();
                this.performCheck(tag.view, animate);
            }
        } catch (Exception e) {
            UiUtils.logException(e);
        }

    }

    /**
     * With forced false, the view is tagged so onClick treats the click as programmatic;
     * ViewUtils.performClick then triggers the click.
     */
    public final synchronized void performCheck(View view, boolean forced) {
        if (!forced) {
            view.setTag(this.performClickTagKey, true);
        }

        ViewUtils.performClick(view);
    }

    /**
     * Clicks the open tab again, which onClick turns into hiding its rows unless hiding is
     * disabled.
     */
    @Override
    public final synchronized void closeMenu() {
        try {
            if (this.selectedRowIndex != -1) {
                this.selectTab(this.selectedRowIndex, false);
            }
        } catch (Exception e) {
            UiUtils.logException(e);
        }

    }

    /**
     * Reopens the last tab if it is not the open one; does nothing when no tab was ever opened.
     */
    @Override
    public final synchronized void openMenu() {
        try {
            if (this.lastSelectedIndex != -1 && this.selectedRowIndex != this.lastSelectedIndex) {
                this.selectTab(this.lastSelectedIndex, false);
            }
        } catch (Exception e) {
            UiUtils.logException(e);
        }

    }

    /**
     * Returns null before the views exist. A pending removal animation is ended early and the
     * delayed hideRunnable is cancelled, so that runnable does not run later. The items view then
     * starts the mode.
     */
    @Override
    public final synchronized ActionMode startActionMode(ActionMode.Callback callback, CharSequence text) {
        if (!this.viewsBuilt) {
            return null;
        } else {
            if (this.pendingAnimation != null) {
                try {
                    this.pendingAnimation.onAnimationEnd((Animation) null);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }

            this.removeCallbacks(this.hideRunnable);
            return this.getItemsView().startActionMode(callback, text);
        }
    }

    /**
     * Enables and checks only the open tab (when there is no special tab) or the special tab.
     * Every other child of itemsContainer, separators and the more button included, is disabled
     * and, if it is a toggle, unchecked.
     */
    private void syncCheckedStates() {
        if (this.itemsContainer != null) {
            int childCount = this.itemsContainer.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                View child = this.itemsContainer.getChildAt(i);
                boolean empty = child.getId() == this.selectedRowIndex && this.specialButton == null || child == this.specialButton;
                child.setEnabled(empty);
                if (child instanceof ToggleButton) {
                    ((ToggleButton) child).setChecked(empty);
                }
            }
        }

    }

    /**
     * Shows text as a special tab. Every child except the more button is disabled and unchecked.
     * The special button is created once and appended last, with a separator before it when a
     * drawable exists; on later calls it is reused and retitled. The helper also receives the
     * title and icon.
     */
    @Override
    public final synchronized void setTooltip(CharSequence text, int iconResId) {
        this.menuHelper.setSpecialTitle(text, iconResId);
        int childCount = this.itemsContainer.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = this.itemsContainer.getChildAt(i);
            if (child != this.moreButton) {
                child.setEnabled(false);
                if (child instanceof ToggleButton) {
                    ((ToggleButton) child).setChecked(false);
                }
            }
        }

        Context context = this.getContext();
        ToggleButton button = this.specialButton;
        if (this.specialButton == null) {
            if (this.separatorDrawable != null) {
                ImageView imageView = new ImageView(context);
                LayoutParams layoutParams = new LayoutParams((int) (this.displayMetrics.density * 1.5F), -1);
                imageView.setLayoutParams(layoutParams);
                imageView.setImageDrawable(this.separatorDrawable);
                this.itemsContainer.addView(imageView);
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            button = (ToggleButton) inflater.inflate(this.buttonLayoutId, this, false);
        }

        button.setTextOn(text);
        button.setTextOff(text);
        button.setText(text);
        button.setEnabled(true);
        button.setContentDescription(text);
        button.setChecked(true);
        button.setOnClickListener(this);
        button.setId(SPECIAL_TAB_ID);
        if (this.specialButton == null) {
            this.itemsContainer.addView(button);
        }

        this.specialButton = button;
        this.syncCheckedStates();
        // Always SPECIAL_TAB_ID here; createMoreMenuItem reads it.
        this.specialTabId = this.specialButton.getId();
        this.needsLayout = true;
        this.scrollToSelected();
        this.refreshMenuItems();
    }

    /**
     * Does nothing in compact mode. When the root is shown, the scroll toward the special tab is
     * posted with a 100 ms delay.
     */
    private void scrollToSelected() {
        if (!this.compact) {
            if (this.getToolbarRootView().isShown()) {
                // If the root is not shown yet, scrollPending makes onLayout retry. With the
                // special tab shown, the flag is cleared only by this delayed scroll.
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The special tab is the last child, which lies at the right end in LTR and
                        // the left end in RTL.
                        int direction = rtl ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
                        scrollView.fullScroll(direction);
                        scrollPending = false;
                    }
                }, 100L);
            } else {
                this.scrollPending = true;
            }
        }

    }

    /**
     * The helper drops the special tab first. The actual removal runs in hideRunnable 70 ms later,
     * with the caller's listener wrapped in pendingAnimation so applyState can end it.
     * startActionMode and finishSpecialTab can cut the delay short.
     */
    @Override
    public final synchronized void animateRemoval(Animation.AnimationListener animListener) {
        this.menuHelper.hideSpecialTab();
        this.pendingAnimation = new RowAnimation(animListener, 0, this.dismissListener);
        this.postDelayed(this.hideRunnable, 70L);
    }

    @Override
    public final boolean hasSpecialTab() {
        return this.specialButton != null;
    }

    /**
     * Removes the special tab at once instead of after the delay, and blocks showItem until
     * endInitialization.
     */
    @Override
    public final synchronized void finishSpecialTab() {
        this.selectionBlocked = true;

        try {
            if (this.specialButton != null) {
                this.removeCallbacks(this.hideRunnable);
                this.hideRunnable.run();
            }
        } catch (Exception e) {
            UiUtils.logException(e);
        }

    }

    @Override
    public final synchronized void endInitialization() {
        this.selectionBlocked = false;
    }

    /**
     * Hides the rows with animation and a CloseAnimationListener, with unsubscribe true.
     */
    private void hideSpecialTab() {
        this.openTabs(true, new CloseAnimationListener(this), true);
    }

    /**
     * Hides the rows. The items view loses focusability and is reset first, even when hiding is
     * disabled, which then stops here. A root with a nonzero left or right counts as laid out.
     * Only then, with animation wanted and an MSToolbarContainer root, does the container's open
     * animation run, with a RowAnimation for state 2. Otherwise the items view hides at once and
     * state 2 (hidden) is reported directly.
     */
    private synchronized void openTabs(boolean animated, Animation.AnimationListener animListener, boolean unsubscribe) {
        this.getItemsView().setAllItemsFocusable(false);
        this.getItemsView().reset();
        if (this.disableHiding) {
            return;
        }

        View toHide = this.getToolbarRootView();
        boolean toScale = toHide.getLeft() != 0 || toHide.getRight() != 0;
        if (toScale && animated && toHide instanceof MSToolbarContainer) {
            MSToolbarContainer animCont = (MSToolbarContainer) toHide;
            RowAnimation listener = new RowAnimation(animListener, 2, this.selectionAnimationListener);
            animCont.open(listener, unsubscribe);
        } else {
            this.getItemsView().hide();
            this.selectionAnimationListener.onStateChanged(2);
        }

    }

    @Override
    public final void animateRow(boolean animated, boolean unsubscribe) {
        this.closeTabs(animated, new CloseAnimationListener(this), unsubscribe);
    }

    /**
     * Counterpart of openTabs that shows the rows with state 1 (shown). The items view is shown on
     * both paths, and disableHiding is not checked.
     */
    private synchronized void closeTabs(boolean animated, Animation.AnimationListener animListener, boolean unsubscribe) {
        this.getItemsView().setAllItemsFocusable(true);
        this.getItemsView().reset();
        View toShow = this.getToolbarRootView();
        boolean toScale = toShow.getLeft() != 0 || toShow.getRight() != 0;
        if (toScale && animated && toShow instanceof MSToolbarContainer) {
            MSToolbarContainer animCont = (MSToolbarContainer) toShow;
            this.getItemsView().show(false);
            RowAnimation listener = new RowAnimation(animListener, 1, this.selectionAnimationListener);
            animCont.close(listener, unsubscribe);
        } else {
            this.getItemsView().show(false);
            this.selectionAnimationListener.onStateChanged(1);
        }

    }

    /**
     * Finds the view for a menu item id among the tabs first, then in the items view's special
     * menu. Returns null when the item or its tag is missing, or on any exception.
     */
    @Override
    public final View findViewForId(int id) {
        try {
            ToolbarMenu menu = this.getTwoRowMenuHelper().menu;
            if (menu == null) {
                return null;
            }

            MenuItem2 item = menu.findItemById(id);
            ItemsMSTwoRowsToolbar.ItemTag tag;
            if (item != null) {
                tag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();
                return tag == null ? null : tag.view;
            }

            item = this.getItemsView().getSpecialMenu().findItemById(id);
            if (item != null) {
                tag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();
                return tag == null ? null : tag.view;
            }
        } catch (Exception e) {
            UiUtils.logException(e);
        }

        return null;
    }

    @Override
    public final synchronized boolean selectById(int id) {
        return this.showItem(id, false);
    }

    @Override
    public final boolean selectItem(int itemId) {
        return this.selectById(itemId);
    }

    /**
     * Returns false while selection is blocked. In blocked mode, any id except the view-mode tab
     * is only recorded as open in savedSpinnerState, to be restored when special mode ends, and
     * the call reports true. Otherwise the item must exist. initialSetup makes it visible first,
     * and a scroll to it is queued. On success the snapshot's tab id is updated, so removing the
     * special tab restores this tab.
     */
    @Override
    public final boolean showItem(int id, boolean initialSetup) {
        if (this.selectionBlocked) {
            return false;
        } else {
            Context context = this.getContext();

            try {
                if (this.blockTabsUsage && id != this.viewModeTabId) {
                    this.savedSpinnerState = new SpinnerMSTwoRowsToolbar.SaveState(id, true, this.disableHiding, false);
                    return true;
                } else {
                    ToolbarMenu menu = this.getTwoRowMenuHelper().menu;
                    if (menu == null) {
                        return false;
                    } else {
                        MenuItem2 mi = menu.findItemById(id);
                        if (mi == null) {
                            return false;
                        } else {
                            if (initialSetup) {
                                mi.setVisible(true);
                            }

                            this.scrollPending = true;
                            boolean result = this.selectRowById(id, (Animation.AnimationListener) null, false);
                            if (result && this.stateBeforeSpecial != null) {
                                ((SpinnerMSTwoRowsToolbar.SaveState) this.stateBeforeSpecial).activeMenuID = id;
                            }

                            return result;
                        }
                    }
                }
            } catch (Exception e) {
                UiUtils.logException(e);
                return false;
            }
        }
    }

    /**
     * Calls super.setEnabled because setEnabled here forwards to this method and would recurse;
     * the items view and all tabs then follow.
     */
    @Override
    public void setAllItemsEnabled(boolean enabled) {
        try {
            super.setEnabled(enabled);
            this.getItemsView().setAllItemsEnabled(enabled);
            this.updateMenuState();
        } catch (Exception e) {
            UiUtils.logException(e);
        }

    }

    /**
     * Asks the root container when it is an MSToolbarContainer; otherwise uses the flag kept by
     * selectionAnimationListener.
     */
    @Override
    public final boolean isMenuOpen() {
        try {
            View toShow = this.getToolbarRootView();
            return toShow instanceof MSToolbarContainer ? ((MSToolbarContainer) toShow).isOpen() : this.specialMenuVisible;
        } catch (Exception e) {
            UiUtils.logException(e);
            return false;
        }
    }

    /**
     * Replays the current state without unsubscribing, then resyncs the tabs.
     */
    @Override
    public final void resetSelection() {
        this.applyState(this.getCurrentState(), (Animation.AnimationListener) null, false);
        this.refreshMenuItems();
    }

    /**
     * All added listeners share one ListenerList, which is handed to the root registry on every
     * call.
     */
    @Override
    public final void addStateListener(ListenerRegistry.StateListener l) {
        if (this.menuListener == null) {
            this.menuListener = new ListenerList();
        }

        this.menuListener.add(l);
        View menuRootView = this.getToolbarRootView();
        if (menuRootView instanceof ListenerRegistry) {
            ((ListenerRegistry) menuRootView).addListener(this.menuListener);
        }

    }

    @Override
    public final void removeStateListener(ListenerRegistry.StateListener l) {
        if (this.menuListener != null) {
            this.menuListener.remove(l);
        }

        // The whole list is removed from the root, not only this listener.
        View menuRootView = this.getToolbarRootView();
        if (menuRootView instanceof ListenerRegistry) {
            ((ListenerRegistry) menuRootView).removeListener(this.menuListener);
        }

    }

    /**
     * Neither the bar's own enabled flag nor the tabs change here.
     */
    @Override
    public void setAllItemsEnabledItemsOnlyWOUpdate(boolean enabled) {
        this.getItemsView().setAllItemsEnabled(enabled);
    }

    @Override
    public final void refreshItems() {
        this.getItemsView().refresh();
    }

    /**
     * Looks the hide button up if needed and sets its checked state; nothing else in the bar
     * changes.
     */
    public void setCheckedWONotify(boolean val) {
        this.updateHideButton();
        if (this.hideButton instanceof CompoundButton) {
            ((CompoundButton) this.hideButton).setChecked(val);
        }

    }

    /**
     * When disabled, the hide button is not clickable and, with useAlphaForDisable, is drawn at
     * alpha 0.298.
     */
    private void setHiderButtonEnabled(boolean enabled) {
        this.updateHideButton();
        if (this.hideButton != null) {
            this.hideButton.setClickable(enabled);
            this.hideButton.setEnabled(enabled);
            if (this.useAlphaForDisable) {
                ViewUtils.setAlpha(this.hideButton, enabled ? 1.0F : 0.298F);
            }
        }

    }

    /**
     * Receives state changes from the shared StateChanger. From another source, state 1 re-checks
     * the last tab, selects its row unless a special tab is shown, and shows the rows; any other
     * state hides the rows and unchecks that tab. The hide button and selectedRowIndex follow.
     * Every call, including ones this bar sent, goes on to selectionAnimationListener.
     */
    @Override
    public final void setState(int state, Object source) {
        ToolbarMenu menu = this.getTwoRowMenuHelper().menu;
        if (source != this) {
            View lastSelected = this.findViewById(this.lastSelectedIndex);
            if (state == 1) {
                if (lastSelected instanceof ToggleButton) {
                    ToggleButton twoRowMenu = (ToggleButton) lastSelected;
                    if (!twoRowMenu.isChecked()) {
                        twoRowMenu.setChecked(true);
                        if (this.specialButton == null) {
                            MenuItem2 clickedItemTwoRow = menu.findItemById(lastSelected.getId());
                            if (clickedItemTwoRow != null) {
                                this.getItemsView().selectRow(clickedItemTwoRow.subMenuRowId, true, false, false);
                            }
                        }
                    }
                }

                this.animateRow(true, false);
            } else {
                this.hideSpecialTab();
                if (lastSelected instanceof ToggleButton) {
                    ToggleButton twoRowMenu = (ToggleButton) lastSelected;
                    if (twoRowMenu.isChecked()) {
                        twoRowMenu.setChecked(false);
                    }
                }
            }

            this.setCheckedWONotify(state == 1);
            if (state == 1) {
                this.selectedRowIndex = this.lastSelectedIndex;
            } else {
                this.selectedRowIndex = -1;
            }
        }

        this.selectionAnimationListener.onStateChanged(state);
    }

    @Override
    public void setStateChanger(StateChanger changer) {
        this.stateChanger = changer;
    }

    @Override
    public final void setItemsRow(int numRow) {
        this.getItemsView().setItemsRow(numRow);
    }

    /**
     * Enters view mode with force, so the current state is saved again.
     */
    @Override
    public final void setViewModeTab(int tabId) {
        this.enterViewMode(tabId, true);
    }

    /**
     * Public calls animate, so leaving special mode restores the saved state.
     */
    @Override
    public final void setSpecialMode(boolean special) {
        this.setSpecialMode(special, true);
    }

    /**
     * Entering saves the full state, syncs the tabs, blocks them, disables hiding and hides the
     * hide button; a repeat call changes only clickability. Leaving restores the default hiding
     * flag, replays the saved state only when animate is true, refreshes, and shows or hides the
     * hide button according to that default. Either way, the hide button is clickable only outside
     * special mode with hiding allowed by default.
     */
    private void setSpecialMode(boolean newSpecialMode, boolean animate) {
        if (newSpecialMode && !this.blockTabsUsage) {
            this.savedSpinnerState = this.buildState(true);
            this.syncCheckedStates();
            this.blockTabsUsage = true;
            this.disableHiding = true;
            ItemsMSTwoRowsToolbar.hideView(this.hideButton);
        } else if (!newSpecialMode && this.blockTabsUsage) {
            this.blockTabsUsage = false;
            this.disableHiding = this.disableHidingDefault;
            if (animate) {
                this.restoreState(this.savedSpinnerState);
            }

            this.updateMenuState();
            if (this.disableHidingDefault) {
                ItemsMSTwoRowsToolbar.hideView(this.hideButton);
            } else {
                ItemsMSTwoRowsToolbar.showView(this.hideButton);
            }
        }

        if (this.hideButton != null) {
            this.hideButton.setClickable(!newSpecialMode && !this.disableHidingDefault);
        }

    }

    @Override
    public final boolean isSpecialMode() {
        return this.blockTabsUsage;
    }

    /**
     * Saves the current state unless one is already saved (force overrides), skipping a state
     * whose open tab already is the view-mode tab. The id is stored before showItem, so showItem's
     * blocked check lets it through when the bar is already blocked. The tab is made visible and
     * opened, then the tabs are locked and the hide button is hidden.
     */
    private void enterViewMode(int viewModeTabId, boolean force) {
        if (force || this.savedSpinnerState == null) {
            SpinnerMSTwoRowsToolbar.SaveState temporaryState = (SpinnerMSTwoRowsToolbar.SaveState) this.getCurrentState();
            if (temporaryState == null || temporaryState.activeMenuID != viewModeTabId) {
                this.savedSpinnerState = temporaryState;
            }
        }

        this.viewModeTabId = viewModeTabId;
        this.showItem(this.viewModeTabId, true);
        this.syncCheckedStates();
        this.blockTabsUsage = true;
        this.specialTabRequested = true;
        if (this.hideButton != null) {
            this.hideButton.setClickable(false);
        }

        ItemsMSTwoRowsToolbar.hideView(this.hideButton);
    }

    /**
     * Acts only before the views are built: the hide button starts disabled, checked according to
     * active, and shown unless hiding is disabled.
     */
    @Override
    public final void setInitialState(boolean active) {
        if (!this.viewsBuilt) {
            this.setHiderButtonEnabled(false);
            this.setCheckedWONotify(active);
            if (!this.disableHiding) {
                ItemsMSTwoRowsToolbar.showView(this.hideButton);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ToolbarMenu menu = this.getTwoRowMenuHelper().menu;

        try {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // For AT_MOST and UNSPECIFIED the width wraps to the text
            // widths of the visible tabs plus the arrows, with no arrows in compact mode. If that
            // exceeds the available width, the full width is kept and the scroll view gets the
            // width minus the arrows.
            if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
                // Without a menu, the width measured by super is kept.
                if (menu == null) {
                    width = this.getMeasuredWidth();
                } else {
                    int childCount = this.itemsContainer.getChildCount();
                    int arrowsWidth = this.leftScrollButton.getMeasuredWidth() + this.rightScrollButton.getMeasuredWidth();
                    int allItemsMinWidth = this.compact ? 0 : arrowsWidth;

                    int i;
                    for (i = 0; i < childCount; ++i) {
                        View child = this.itemsContainer.getChildAt(i);
                        MenuItem2 matchingItem = menu.findItemById(child.getId());
                        if (matchingItem != null && matchingItem.isVisible() || child == this.specialButton) {
                            if (child instanceof TextView) {
                                allItemsMinWidth += this.measureText(((TextView) child).getText());
                            }
                        }
                    }

                    // A zero width also takes the summed width. Example: AT_MOST 600, arrows 40 +
                    // 40 and tabs measuring 150 and 200 give 430, below 600, so the bar is 430
                    // wide. Tabs totaling 700 keep 600, and the scroll view is measured at 520.
                    if (allItemsMinWidth < width || width == 0) {
                        width = allItemsMinWidth;
                    } else if (!this.compact) {
                        i = MeasureSpec.makeMeasureSpec(width - arrowsWidth, mode);
                        this.scrollView.measure(i, heightMeasureSpec);
                    }
                }
            }

            // The height stays as super measured it; any exception leaves super's result.
            this.setMeasuredDimension(width, this.getMeasuredHeight());
        } catch (Exception e) {
            return;
        }

    }

    /**
     * The fades depend on the scroll view's size and position, so they are rebuilt on every size
     * change.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.updateGradients();
    }

    /**
     * Handles a pending scroll first, then updates the arrows. Outside compact mode it lays out
     * normally. In compact mode, when the width changed or needsLayout is set, the visible tabs
     * are re-fitted and overflow goes to the more dropdown. If that changed any visibility, this
     * pass skips super.onLayout; the visibility changes request a new layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        try {
            ToolbarMenu desiredHeight = this.getTwoRowMenuHelper().menu;
            if (this.scrollPending) {
                if (this.specialButton != null) {
                    this.scrollToSelected();
                } else {
                    // A pending scroll brings the last selected tab, if any, into view once.
                    this.scrollPending = false;
                    MenuItem2 selectedItem = desiredHeight.findItemById(this.lastSelectedIndex);
                    if (selectedItem != null) {
                        ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) selectedItem.getTag();
                        View button = tag.view;
                        this.scrollView.scrollIntoView(button);
                    }
                }
            }

            if (desiredHeight == null) {
                super.onLayout(changed, left, top, right, bottom);
                return;
            }

            this.contentHeight = bottom - top;
            if (!this.compact && this.scrollable) {
                setVisibilityState(this.scrollView.getScrollX() != 0, this.leftScrollButton);
                setVisibilityState(this.scrollView.getScrollX() + this.scrollView.getWidth() < this.itemsContainer.getWidth(), this.rightScrollButton);
            }

            int newWidth = right - left;
            // Grouped as (same width and no relayout needed) or not compact.
            if (newWidth == this.contentWidth && !this.needsLayout || !this.compact) {
                super.onLayout(changed, left, top, right, bottom);
            } else {
                this.contentWidth = newWidth;
                this.needsLayout = false;
                int width = this.contentWidth;
                boolean reRequest;
                ToolbarMenu menu = this.getTwoRowMenuHelper().menu;
                if (menu == null) {
                    reRequest = false;
                } else {
                    WidthHolder moreBtnWidth = new WidthHolder(0);
                    // The more button starts hidden on each pass, and hiding it counts as a
                    // change.
                    if (this.moreButton.getVisibility() != View.GONE) {
                        this.moreButton.setVisibility(View.GONE);
                        reRequest = true;
                    } else {
                        reRequest = false;
                    }

                    String moreTitle = this.getContext().getString(this.moreTabTitleId);
                    if (!this.moreButton.getText().equals(moreTitle)) {
                        this.setMoreButtonTitle(moreTitle);
                    }

                    List<Integer> visibleIndices = new ArrayList<>();
                    int childCount = this.itemsContainer.getChildCount();
                    boolean layoutRequired = true;
                    int measuredWidth2 = 0;

                    // Tabs that do not fit are moved into the "more" popup
                    for (int i = 0; i < childCount; ++i) {
                        View child = this.itemsContainer.getChildAt(i);
                        MenuItem2 matchingItem = menu.findItemById(child.getId());
                        if (child.getVisibility() != View.VISIBLE && matchingItem != null && matchingItem.isVisible()) {
                            child.setVisibility(View.VISIBLE);
                            reRequest = true;
                        }

                        // An UNSPECIFIED width gives the tab's natural width; an EXACTLY height forces the
                        // bar's height.
                        child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.makeMeasureSpec(this.contentHeight, MeasureSpec.EXACTLY));
                        // Tabs are kept while the running width, margins included, still fits.
                        // Example: width 300, margins 4 + 4 and tab widths 100, 120, 90 give
                        // running widths 108 and 236, which fit, and 334, which does not. The more
                        // button then appears and fitItems trims the kept tabs to make room.
                        if (child != this.moreButton) {
                            int widthWithChild = child.getMeasuredWidth() + this.leftMargin + this.rightMargin + measuredWidth2;
                            if (widthWithChild <= width && layoutRequired) {
                                if (matchingItem != null && matchingItem.isVisible() || child == this.specialButton) {
                                    visibleIndices.add(i);
                                    measuredWidth2 = widthWithChild;
                                }
                            } else if (child.equals(this.specialButton) || matchingItem != null && matchingItem.isVisible()) {
                                // Only the first overflowing tab shows the more button and clears
                                // the dropdown; every later visible tab goes straight to the
                                // dropdown and is hidden.
                                if (layoutRequired) {
                                    this.moreButton.setVisibility(View.VISIBLE);
                                    moreBtnWidth.width = this.measureMoreText(this.moreButton.getText());
                                    this.moreAdapter.clear();
                                    measuredWidth2 = this.fitItems(visibleIndices, measuredWidth2, width, moreBtnWidth);
                                    layoutRequired = false;
                                    reRequest = true;
                                }

                                // An overflowing checked tab gives its title to the more button,
                                // which is checked and widened to that title, trimming more tabs
                                // if needed.
                                if (child instanceof TextView && child instanceof Checkable && ((Checkable) child).isChecked()) {
                                    this.moreButton.setChecked(true);
                                    this.setMoreButtonTitle(((TextView) child).getText());
                                    int measureText = this.measureMoreText(((TextView) child).getText());
                                    if (moreBtnWidth.width <= measureText) {
                                        moreBtnWidth.width = measureText;
                                    }

                                    if (moreBtnWidth.width + measuredWidth2 > width) {
                                        measuredWidth2 = this.fitItems(visibleIndices, measuredWidth2, width, moreBtnWidth);
                                    }
                                }

                                if (child.equals(this.specialButton)) {
                                    this.moreAdapter.add(this.createMoreMenuItem());
                                } else {
                                    this.moreAdapter.add(matchingItem);
                                }

                                child.setVisibility(View.GONE);
                            }
                        }
                    }

                    // The dropdown changed only if some tab overflowed.
                    if (!layoutRequired) {
                        this.moreAdapter.notifyDataSetChanged();
                    }

                    // When the more button is shown, it joins the focus pairs after the last kept
                    // tab and before the first, and becomes lastVisibleView.
                    if (this.moreButton.getVisibility() == View.VISIBLE && visibleIndices.size() > 0) {
                        this.lastVisibleView = this.itemsContainer.getChildAt(visibleIndices.get(visibleIndices.size() - 1));
                        ItemsMSTwoRowsToolbar.linkFocus(this.lastVisibleView, this.moreButton);
                        ItemsMSTwoRowsToolbar.linkFocus(this.moreButton, this.firstVisibleView);
                        this.lastVisibleView = this.moreButton;
                    }
                }

                if (!reRequest) {
                    super.onLayout(changed, left, top, right, bottom);
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Hides kept tabs from the end until the more button fits. Each removed tab's text width is
     * subtracted, the more width grows to the widest moved title, and the tab goes to the front of
     * the dropdown so the list keeps bar order; the special tab is appended instead. Example: kept
     * width 236, more width 70 and root 300 give 306, not below 300, so a tab of 128 goes; that
     * leaves 108, and 178 fits. Returns the remaining width.
     */
    private int fitItems(List<Integer> visibleIndices, int moreLayoutWidth, int rootWidth, WidthHolder moreBtnWidth) {
        ToolbarMenu menu = this.getTwoRowMenuHelper().menu;

        while (visibleIndices.size() != 0) {
            int visibleItemIndex = visibleIndices.get(visibleIndices.size() - 1);
            ToggleButton tab = (ToggleButton) this.itemsContainer.getChildAt(visibleItemIndex);
            moreLayoutWidth -= this.measureText(tab.getText());
            int morePadding = this.measureMoreText(tab.getText());
            if (moreBtnWidth.width < morePadding) {
                moreBtnWidth.width = morePadding;
            }

            tab.setVisibility(View.GONE);
            if (tab.isChecked()) {
                this.moreButton.setChecked(true);
                this.setMoreButtonTitle(tab.getText());
            }

            if (tab.equals(this.specialButton)) {
                this.moreAdapter.add(this.createMoreMenuItem());
            } else {
                this.moreAdapter.insert(menu.findItemById(tab.getId()), 0);
            }

            visibleIndices.remove(visibleIndices.size() - 1);
            if (moreBtnWidth.width + moreLayoutWidth < rootWidth) {
                break;
            }
        }

        return moreLayoutWidth;
    }

    /**
     * Builds a dropdown entry for the special tab with its title, specialTabId and a tag pointing
     * at the special button, like a regular tab's tag.
     */
    private MenuItem2 createMoreMenuItem() {
        MenuItem2 menuItem = this.getTwoRowMenuHelper().menu.createItem(this.getContext());
        menuItem.setTitle(this.specialButton.getText());
        menuItem.setItemId(this.specialTabId);
        ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) menuItem.getTag();
        if (tag == null) {
            tag = new ItemsMSTwoRowsToolbar.ItemTag();
        }

        tag.view = this.specialButton;
        menuItem.setTag(tag);
        return menuItem;
    }

    final void setMoreButtonTitle(CharSequence title) {
        this.moreButton.setText(title);
        this.moreButton.setTextOn(title);
        this.moreButton.setTextOff(title);
    }

    private int measureText(CharSequence text) {
        return this.measureButton(this.tabMeasureButton, text);
    }

    private int measureMoreText(CharSequence text) {
        return this.measureButton(this.moreMeasureButton, text);
    }

    /**
     * Measures the text in upper case for the default locale on an off-screen button, copying
     * character spans from Spanned text. measure(0, 0) passes UNSPECIFIED for both axes (that
     * mode's value is 0), so the result is the natural width plus both margins.
     */
    private int measureButton(ToggleButton button, CharSequence text) {
        CharSequence upperText = text.toString().toUpperCase(Locale.getDefault());
        if (text instanceof Spanned) {
            SpannableString spannableString = new SpannableString(upperText);
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), CharacterStyle.class, spannableString, 0);
            upperText = spannableString;
        }

        button.setText(upperText);
        button.setTextOn(upperText);
        button.setTextOff(upperText);
        button.measure(0, 0);
        return button.getMeasuredWidth() + this.rightMargin + this.leftMargin;
    }

    /**
     * Routes to setAllItemsEnabled, which updates the items view and the tabs too.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.setAllItemsEnabled(enabled);
    }

    @Override
    public long getActionsLastTouchEventTimeStamp() {
        return this.getItemsView().getLastTouchEventTimeStamp();
    }

    @Override
    public void setHideToolbarManager(HideManager.OutsideTouchListener outsideHideManager) {
        this.getItemsView().setOutsideHideManager(outsideHideManager);
    }

    @Override
    public int getLastSelected() {
        return this.lastSelectedIndex;
    }

    @Override
    public int getSelected() {
        return this.selectedRowIndex;
    }

    /**
     * The row index is ignored; returns the first visible tab.
     */
    @Override
    public final View getRowItem(int row) {
        return this.firstVisibleView;
    }

    /**
     * The row index is ignored; returns the last view in the focus pairs, which may be a tab, the
     * special tab or the more button.
     */
    @Override
    public final View getRowChild(int row) {
        return this.lastVisibleView;
    }

    /**
     * In blocked mode, focus goes to the configured view in the root. In normal mode without a
     * special menu or request, it goes to the last tab if that tab can take focus, else null.
     * Otherwise it goes to the items view.
     */
    private Object getViewForRequestFocus() {
        Context context = this.getContext();
        Object viewForFocus;
        if (this.blockTabsUsage) {
            viewForFocus = this.getToolbarRootView().findViewById(this.defaultNewViewModeFocusableViewId);
        } else if (!this.specialTabRequested && this.getItemsView().getSpecialMenu() == null) {
            viewForFocus = null;
            if (this.lastSelectedIndex != -1) {
                View item = this.itemsContainer.findViewById(this.lastSelectedIndex);
                if (item != null && ViewUtils.isFocusable(item)) {
                    viewForFocus = item;
                }
            }
        } else {
            viewForFocus = this.getItemsView();
        }

        return viewForFocus;
    }

    /**
     * A null choice falls back to the action mode bar in the root view.
     */
    private View getFocusableView() {
        Object viewForFocus = this.getViewForRequestFocus();
        if (viewForFocus instanceof View) {
            return (View) viewForFocus;
        } else {
            if (viewForFocus == null) {
                View actionModeBar = this.getRootView().findViewById(R.id.action_mode_bar);
                if (actionModeBar != null) {
                    return actionModeBar;
                }
            }

            return null;
        }
    }

    @Override
    public final boolean hasFocusInside() {
        View focusableView = this.getFocusableView();
        return focusableView != null && focusableView.hasFocus();
    }

    /**
     * The chosen view gets requestFocusFromTouch; the action mode bar fallback gets only
     * requestFocus.
     */
    @Override
    public final void requestFocusInside() {
        Object viewForFocus = this.getViewForRequestFocus();
        if (viewForFocus instanceof View) {
            ((View) viewForFocus).requestFocusFromTouch();
        } else if (viewForFocus == null) {
            View actionModeBar = this.getRootView().findViewById(R.id.action_mode_bar);
            if (actionModeBar != null) {
                actionModeBar.requestFocus();
            }
        }

    }

    @Override
    public final void onRowRemoved() {
    }

    public void setMoreTabModeEnabled(boolean isEnabled) {
    }

    /**
     * Created lazily and bound to this bar.
     */
    @Override
    public TwoRowMenuHelper getTwoRowMenuHelper() {
        if (menuHelper == null) {
            menuHelper = new TwoRowMenuHelper(getContext());
            menuHelper.toolbar = this;
        }
        return menuHelper;
    }

    /**
     * Adopts the helper's row mode and builds the tabs from its menu and hidden ids without
     * selecting the first tab. Nothing is built while that mode is 0 or once the views exist.
     */
    @Override
    public void setTwoRowMenuHelper(TwoRowMenuHelper twoRowMenuHelper) {
        this.menuHelper = twoRowMenuHelper;
        this.menuHelper.toolbar = this;
        rowMode = this.menuHelper.rowMode;
        populateMenu(getTwoRowMenuHelper().menu, false, getTwoRowMenuHelper().hiddenIds);
    }

    TabsMSTwoRowsToolbar getInstance() {
        return this;
    }

    /**
     * Turns row states into listener calls: 1 marks the rows shown and calls onShown, 2 marks them
     * hidden and calls onHidden, and a repeat of the last state is dropped. Without a listener
     * nothing is recorded, not even specialMenuVisible; other states are recorded but call
     * nothing. Example: 1, 1, 2 gives onShown once, then onHidden.
     */
    RowAnimation.RowStateListener selectionAnimationListener = new RowAnimation.RowStateListener() {
        int lastState = -1;

        @Override
        public void onStateChanged(int state) {
            ToolbarMenu.MenuListener l = getTwoRowMenuHelper().listener;
            if (l != null && lastState != state) {
                lastState = state;
                if (state == 1) {
                    specialMenuVisible = true;
                    try {
                        l.onShown();
                    } catch (Exception e) {
                        UiUtils.logException(e);
                    }
                    return;
                }

                if (state == 2) {
                    specialMenuVisible = false;
                    try {
                        l.onHidden();
                    } catch (Exception e) {
                        UiUtils.logException(e);
                    }
                }
            }
        }
    };

    /**
     * The tabs form a single row.
     */
    @Override
    public int getRows() {
        return 1;
    }

    /**
     * Forwards events from the items view to the helper's current listener, logging failures. Item
     * selection and menu creation pass only once the views exist. Shown and hidden go through
     * selectionAnimationListener, so repeats are dropped. A failure in onMenuClosed goes to
     * UiUtils.check(false) instead of the log.
     */
    ToolbarMenu.MenuListener menuClickListener = new ToolbarMenu.MenuListener() {
        @Override
        public void onItemSelected(MenuItem item, View clickedView) {
            ToolbarMenu.MenuListener l = getTwoRowMenuHelper().listener;
            if (l != null && viewsBuilt) {
                try {
                    l.onItemSelected(item, clickedView);
                } catch (Exception e) {
                    UiUtils.logException(e);
                }

            }
        }

        @Override
        public void onShown() {
            selectionAnimationListener.onStateChanged(1);
        }

        @Override
        public void onMenuCreated(Menu menu, int closeMode) {
            ToolbarMenu.MenuListener l = getTwoRowMenuHelper().listener;
            if (l != null && viewsBuilt) {
                try {
                    l.onMenuCreated(menu, closeMode);
                } catch (Exception e) {
                    UiUtils.logException(e);
                }

            }
        }

        @Override
        public void onHidden() {
            selectionAnimationListener.onStateChanged(2);
        }

        @Override
        public void onMenuPrepared(Menu menu) {
            ToolbarMenu.MenuListener l = getTwoRowMenuHelper().listener;
            if (l != null) {
                try {
                    l.onMenuPrepared(menu);
                } catch (Exception e) {
                    UiUtils.logException(e);
                }

            }
        }

        @Override
        public void onMenuUpdated(Menu menu) {
            ToolbarMenu.MenuListener l = getTwoRowMenuHelper().listener;
            if (l != null) {
                try {
                    l.onMenuUpdated(menu);
                } catch (Exception e) {
                    UiUtils.logException(e);
                }

            }
        }

        @Override
        public void onMenuClosed(Menu menu) {
            ToolbarMenu.MenuListener l = getTwoRowMenuHelper().listener;
            if (l != null) {
                try {
                    l.onMenuClosed(menu);
                } catch (Exception e) {
                    UiUtils.check(false);
                }

            }
        }
    };
    /**
     * Removes the special tab and its separator, then replays the tab state, locking on the same
     * object as the synchronized methods. The state is built before specialButton is cleared, so
     * it is the pre-special snapshot when one exists. Its mode flags are overwritten with the
     * current ones so applyState does not switch modes, and with keepItemsVisibility its open flag
     * follows the current rows.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (getInstance()) {
                // the special tab and, if present, its separator are the last children
                int length = 1;
                if (separatorDrawable != null) {
                    length = 2;
                }

                itemsContainer.removeViews(itemsContainer.getChildCount() - length, length);
                Serializable state = buildState(false);
                specialButton = null;
                if (state instanceof SpinnerMSTwoRowsToolbar.SaveState) {
                    if (keepItemsVisibility) {
                        ((SpinnerMSTwoRowsToolbar.SaveState) state).activeMenuVisible = isMenuOpen();
                    }

                    ((SpinnerMSTwoRowsToolbar.SaveState) state).disableHiding = disableHiding;
                    ((SpinnerMSTwoRowsToolbar.SaveState) state).blockTabsUsage = blockTabsUsage;
                }

                // pendingAnimation is the listener here: selectRowById ends it at once when a tab
                // is found; with no open tab it goes to openTabs.
                applyState(state, pendingAnimation, false);
                refreshMenuItems();
            }
        }
    };
    private View.OnClickListener moreClickListener;

    /**
     * Mutable box so fitItems can widen the more button width that onLayout reads.
     */
    public static final class WidthHolder {
        public Integer width;

        public WidthHolder(Integer width) {
            this.width = width;
        }
    }

    /**
     * Horizontal scroll view that paints background-colored fades over an edge while tabs lie
     * beyond it. contentRect holds the visible window in scroll coordinates and is updated on
     * every scroll and invalidate.
     */
    final class GradientScrollView extends HorizontalScrollView {
        private RectF clipRect = new RectF();
        Paint fadePaint = new Paint();
        private RectF contentRect = new RectF();

        public GradientScrollView(Context context) {
            super(context);
            this.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        @Override
        public final boolean fullScroll(int direction) {
            // Scrolling right aligns the content's right edge with the
            // viewport; any other direction scrolls to offset 0. Example: width 300, content right
            // 800 and scrollX 200 give a target of 500, a scroll by 300.
            boolean right = direction == View.FOCUS_RIGHT;
            int width = this.getWidth();
            int outerLeft = 0;
            int outerRight = width;
            if (right && this.getChildCount() > 0) {
                View included = this.getChildAt(0);
                outerRight = included.getRight();
                outerLeft = outerRight - width;
            }

            int leftTarget = this.getScrollX();
            int rightTarget = leftTarget + width;
            boolean result;
            // Returns false without scrolling when the target edge is already in view.
            if (outerLeft < leftTarget || outerRight > rightTarget) {
                result = true;
                width = right ? outerLeft - leftTarget : outerRight - rightTarget;
                this.smoothScrollBy(width, 0);
            } else {
                result = false;
            }

            return result;
        }

        /**
         * Paints the fades after the content. A fade needs the scroll to pass 1.5 times the tab's
         * left padding: with padding 16, the left fade needs scrollX above 24, and the right one
         * needs the viewport end more than 24 px short of the container end. Each fade is half the
         * canvas height wide.
         */
        @Override
        public final void draw(Canvas canvas) {
            super.draw(canvas);

            try {
                if (TabsMSTwoRowsToolbar.this.backgroundColor == 0 || TabsMSTwoRowsToolbar.this.leftGradient == null || TabsMSTwoRowsToolbar.this.rightGradient == null || this.clipRect == null || this.fadePaint == null) {
                    return;
                }

                this.fadePaint.setColor(TabsMSTwoRowsToolbar.this.backgroundColor);
                this.fadePaint.setStyle(Paint.Style.FILL);
                this.fadePaint.setAntiAlias(true);
                float radius = canvas.getHeight() / 2.0F;
                if ((float) this.getScrollX() > TabsMSTwoRowsToolbar.this.tabMeasureButton.getPaddingLeft() * 1.5F) {
                    this.clipRect.set(this.contentRect);
                    this.clipRect.right = this.clipRect.left + radius;
                    this.fadePaint.setShader(TabsMSTwoRowsToolbar.this.leftGradient);
                    canvas.drawRect(this.clipRect, this.fadePaint);
                }

                if ((float) (this.getScrollX() + this.getWidth()) < TabsMSTwoRowsToolbar.this.itemsContainer.getWidth() - TabsMSTwoRowsToolbar.this.tabMeasureButton.getPaddingLeft() * 1.5F) {
                    this.clipRect.set(this.contentRect);
                    this.clipRect.left = this.clipRect.right - radius;
                    this.fadePaint.setShader(TabsMSTwoRowsToolbar.this.rightGradient);
                    canvas.drawRect(this.clipRect, this.fadePaint);
                }
            } catch (Exception e) {
                return;
            }

        }

        /**
         * Every scroll refreshes the visible window, arrows and gradients.
         */
        @Override
        protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            this.updateFade();
        }

        /**
         * Example: scrollX 120 and width 300 give contentRect 120..420, so the fades and gradients
         * sit on the visible window; in scrollable mode the arrows follow too.
         */
        private void updateFade() {
            if (this.contentRect == null) {
                this.contentRect = new RectF();
            }

            int scrollX = this.getScrollX();
            this.contentRect.set(scrollX, 0.0F, this.getWidth() + scrollX, this.getMeasuredHeight());

            if (!TabsMSTwoRowsToolbar.this.compact && TabsMSTwoRowsToolbar.this.scrollable) {
                setVisibilityState(scrollX != 0, TabsMSTwoRowsToolbar.this.leftScrollButton);
                setVisibilityState(scrollX + this.getWidth() < TabsMSTwoRowsToolbar.this.itemsContainer.getWidth(), TabsMSTwoRowsToolbar.this.rightScrollButton);
            }

            TabsMSTwoRowsToolbar.this.updateGradients();
        }

        /**
         * Scrolls only when the view is not wholly inside the visible window, and never in compact
         * mode. The view's left edge lands 1.5 times its left padding from the viewport start.
         * Example: left 400 and padding 16 scroll to 376.
         */
        public final void scrollIntoView(View view) {
            if (view != null && !TabsMSTwoRowsToolbar.this.compact) {
                if (!this.contentRect.contains((float) view.getLeft(), 0.0F, (float) view.getRight(), this.getMeasuredHeight())) {
                    this.smoothScrollTo(view.getLeft() - (int) ((float) view.getPaddingLeft() * 1.5F), 100);
                }

            }
        }

        /**
         * Every invalidate also refreshes contentRect, the arrows and the gradients.
         */
        @Override
        public final void invalidate() {
            super.invalidate();
            this.updateFade();
        }
    }
}

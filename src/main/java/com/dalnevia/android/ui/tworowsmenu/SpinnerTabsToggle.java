/*
 * Hosts a spinner two-row toolbar and a tabs two-row toolbar and keeps one of them in use, chosen
 * by whether ContextUtils reports a tablet configuration. Inflation fixes which child is which,
 * and the chosen child becomes activeToolbar; the interface methods forward to it. When a
 * configuration change flips the tablet check, the helper, special tab and state are moved from
 * the old toolbar to the new one. Callers therefore keep one object across the switch, while the
 * work moves between children.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.dalnevia.android.ui.ContextUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.ListenerRegistry;
import com.dalnevia.android.ui.StateChangeable;
import com.dalnevia.android.ui.StateChanger;

import java.io.Serializable;

public class SpinnerTabsToggle extends FrameLayout implements RowContainer, MenuToolbar, StateChangeable {

    /**
     * Both children stay null until onFinishInflate assigns them.
     */
    protected SpinnerMSTwoRowsToolbar spinnerToolbar = null;
    protected TabsMSTwoRowsToolbar tabsToolbar = null;

    /**
     * Holds the result of the tablet check from the last applied configuration;
     * onConfigurationChanged compares against it to detect a flip.
     */
    protected boolean tabsMode;
    /**
     * Always set together with tabsMode, so it is tabsToolbar when tabsMode is true and
     * spinnerToolbar otherwise. It is null before onFinishInflate, and the forwarding methods need
     * it.
     */
    protected TwoRowToolbar activeToolbar;

    public SpinnerTabsToggle(Context context) {
        super(context);
    }

    public SpinnerTabsToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerTabsToggle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SpinnerTabsToggle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Layout rule: exactly two children, with the spinner toolbar first and the tabs toolbar
        // second; any other count, type or order throws.
        if (getChildCount() != 2) {
            throw new IllegalArgumentException("SpinnerTabsToggle must have two children - SpinnerMSTwoRowsToolbar and TabsMSTwoRowsToolbar");
        }
        View view = getChildAt(0);
        if (view instanceof SpinnerMSTwoRowsToolbar) {
            spinnerToolbar = (SpinnerMSTwoRowsToolbar) view;
        } else {
            throw new IllegalArgumentException("SpinnerTabsToggle must have two children - SpinnerMSTwoRowsToolbar and TabsMSTwoRowsToolbar");
        }
        view = getChildAt(1);
        if (view instanceof TabsMSTwoRowsToolbar) {
            tabsToolbar = (TabsMSTwoRowsToolbar) view;
        } else {
            throw new IllegalArgumentException("SpinnerTabsToggle must have two children - SpinnerMSTwoRowsToolbar and TabsMSTwoRowsToolbar");
        }

        // Passing true skips the state transfer, since neither toolbar has been used yet.
        updateActiveToolbar(true);
    }

    /**
     * Recomputes tabsMode from the current resources and sets activeToolbar. Hiding the other
     * toolbar and transferring its state happen only when ViewUtils.show returns true for the
     * chosen one. updateMenuState then runs on the active toolbar in every case.
     */
    private void updateActiveToolbar(boolean initialize) {
        tabsMode = ContextUtils.isTabletConfiguration(getContext().getResources().getConfiguration());
        if (tabsMode) {
            activeToolbar = tabsToolbar;
            if (ViewUtils.show(tabsToolbar)) {
                ViewUtils.hide(spinnerToolbar);
                if (!initialize) {
                    transferToolbarState(spinnerToolbar, tabsToolbar);
                }
            }
        } else {
            activeToolbar = spinnerToolbar;
            if (ViewUtils.show(spinnerToolbar)) {
                ViewUtils.hide(tabsToolbar);
                if (!initialize) {
                    transferToolbarState(tabsToolbar, spinnerToolbar);
                }
            }
        }
        activeToolbar.updateMenuState();
    }

    /**
     * Order matters. The new toolbar first receives the same helper object, so the special-tab
     * data and items view read next are shared. A special tab is recreated from
     * helper.specialTitle and specialTabIndex, or a stale one on the new toolbar is removed
     * without a listener. The items view is then re-pointed to the new toolbar. Last comes the
     * state: inside a special tab only the pre-special state is copied, so leaving it restores
     * correctly; otherwise the full buildState(true) snapshot is restored. Example: switching to a
     * tablet configuration runs this with spinnerToolbar as current and tabsToolbar as new.
     */
    private static void transferToolbarState(TwoRowToolbar currentToolbar, TwoRowToolbar newToolbar) {
        newToolbar.setTwoRowMenuHelper(currentToolbar.getTwoRowMenuHelper());

        TwoRowMenuHelper helper = currentToolbar.getTwoRowMenuHelper();
        if (currentToolbar.hasSpecialTab()) {
            newToolbar.setTooltip(helper.specialTitle, helper.specialTabIndex);
        } else if (newToolbar.hasSpecialTab()) {
            newToolbar.animateRemoval((Animation.AnimationListener) null);
        }

        ItemsMSTwoRowsToolbar specialMenu = helper.itemsView;
        if (specialMenu != null) {
            specialMenu.setToolbar(newToolbar);
        }

        if (currentToolbar.hasSpecialTab()) {
            newToolbar.setStateBeforeSpecial(currentToolbar.getStateBeforeSpecial());
        } else {
            newToolbar.restoreState(currentToolbar.buildState(true));
        }
    }

    /**
     * Chooses by tabsMode, which always names the same toolbar as activeToolbar.
     */
    @Override
    public final View getRowItem(int i) {
        return tabsMode ? tabsToolbar.getRowItem(i) : spinnerToolbar.getRowItem(i);
    }

    @Override
    public final View getRowChild(int i) {
        return tabsMode ? tabsToolbar.getRowChild(i) : spinnerToolbar.getRowChild(i);
    }

    /**
     * This and the following overrides forward to whichever toolbar is active at the time of the
     * call, so after a mode switch they reach the other child.
     */
    @Override
    public final void finishSpecialTab() {
        activeToolbar.finishSpecialTab();
    }

    @Override
    public final void endInitialization() {
        activeToolbar.endInitialization();
    }

    @Override
    public final ActionMode startActionMode(ActionMode.Callback callback, CharSequence charSequence) {
        return activeToolbar.startActionMode(callback, charSequence);
    }

    @Override
    public final View findViewForId(int i) {
        return activeToolbar.findViewForId(i);
    }

    @Override
    public final boolean selectById(int i) {
        return activeToolbar.selectById(i);
    }

    @Override
    public final boolean selectItem(int i) {
        return activeToolbar.selectItem(i);
    }

    @Override
    public final boolean showItem(int i, boolean flag) {
        return activeToolbar.showItem(i, flag);
    }

    @Override
    public void setAllItemsEnabled(boolean flag) {
        activeToolbar.setAllItemsEnabled(flag);
    }

    @Override
    public void setAllItemsEnabledItemsOnlyWOUpdate(boolean flag) {
        activeToolbar.setAllItemsEnabledItemsOnlyWOUpdate(flag);
    }

    @Override
    public final boolean hasSpecialTab() {
        return activeToolbar.hasSpecialTab();
    }

    @Override
    public int getLastSelected() {
        return activeToolbar.getLastSelected();
    }

    @Override
    public int getSelected() {
        return activeToolbar.getSelected();
    }

    @Override
    public long getActionsLastTouchEventTimeStamp() {
        return activeToolbar.getActionsLastTouchEventTimeStamp();
    }

    @Override
    public void setHideToolbarManager(HideManager.OutsideTouchListener hideManager) {
        activeToolbar.setHideToolbarManager(hideManager);
    }

    @Override
    public final void setViewModeTab(int i) {
        activeToolbar.setViewModeTab(i);
    }

    @Override
    public final boolean isMenuOpen() {
        return activeToolbar.isMenuOpen();
    }

    @Override
    public final void resetSelection() {
        activeToolbar.resetSelection();
    }

    @Override
    public final void refreshItems() {
        activeToolbar.refreshItems();
    }

    @Override
    public final void setSpecialMode(boolean flag) {
        activeToolbar.setSpecialMode(flag);
    }

    @Override
    public final boolean isSpecialMode() {
        return activeToolbar.isSpecialMode();
    }

    @Override
    public final void setInitialState(boolean flag) {
        activeToolbar.setInitialState(flag);
    }

    @Override
    public final void onRowChanged(int i, int[] ai) {
        activeToolbar.onRowChanged(i, ai);
    }

    @Override
    public TwoRowMenuHelper getTwoRowMenuHelper() {
        return activeToolbar.getTwoRowMenuHelper();
    }

    @Override
    public Menu getMenu() {
        return activeToolbar.getMenu();
    }

    @Override
    public final void updateMenuState() {
        activeToolbar.updateMenuState();
    }

    /**
     * The listener is given only to the toolbar active at this moment.
     */
    @Override
    public void setListener(ToolbarMenu.MenuListener callback) {
        activeToolbar.setListener(callback);
    }

    @Override
    public Serializable getCurrentState() {
        return activeToolbar.getCurrentState();
    }

    @Override
    public final void restoreState(Serializable serializable) {
        activeToolbar.restoreState(serializable);
    }

    @Override
    public final void openMenu() {
        activeToolbar.openMenu();
    }

    @Override
    public final void setItemsRow(int i) {
        activeToolbar.setItemsRow(i);
    }

    /**
     * Registration goes to the currently active toolbar; a later removeStateListener likewise
     * reaches only the toolbar active at that time.
     */
    @Override
    public final void addStateListener(ListenerRegistry.StateListener stateListener) {
        activeToolbar.addStateListener(stateListener);
    }

    @Override
    public final void removeStateListener(ListenerRegistry.StateListener stateListener) {
        activeToolbar.removeStateListener(stateListener);
    }

    @Override
    public final void requestFocusInside() {
        activeToolbar.requestFocusInside();
    }

    @Override
    public final void closeMenu() {
        activeToolbar.closeMenu();
    }

    /**
     * Branching on tabsMode is equivalent to using activeToolbar, because updateActiveToolbar sets
     * both together.
     */
    @Override
    public final void setState(int i, Object obj) {
        if (tabsMode) {
            tabsToolbar.setState(i, obj);
        } else {
            spinnerToolbar.setState(i, obj);
        }
    }

    /**
     * Like setState, the changer reaches only the child matching the current mode.
     */
    @Override
    public void setStateChanger(StateChanger stateChanger) {
        if (tabsMode) {
            tabsToolbar.setStateChanger(stateChanger);
        } else {
            spinnerToolbar.setStateChanger(stateChanger);
        }
    }

    @Override
    public int getRows() {
        return tabsMode ? tabsToolbar.getRows() : spinnerToolbar.getRows();
    }

    /**
     * Configuration changes that leave the tablet check unchanged, such as one that only changes
     * the locale, do not re-run the switch or the state transfer.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This local shadows the field so the new result can be compared with the stored one
        // before updateActiveToolbar overwrites it.
        boolean tabsMode = ContextUtils.isTabletConfiguration(newConfig);
        if (tabsMode != this.tabsMode)
            updateActiveToolbar(false);
    }
}

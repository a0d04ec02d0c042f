/*
 * Turns this linear layout into a small button strip driven through the android Menu interface.
 * getMenu lazily builds a ViewGroupMenu over this layout, and its four-argument add with a
 * CharSequence title is the overload that creates items. add inflates one button per item, tags
 * the button with its MenuItemImpl and appends it here. Each MenuItemImpl keeps its own state and
 * calls back into updateViews after a setter runs, which re-reads every tagged child so the
 * buttons follow the items. The items list and the child views' tags are the shared state that
 * ties the two types together.
 */
package com.dalnevia.office.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevia.android.ui.ImageButtonWithTooltip;
import com.dalnevia.office.pdf.R;

import java.util.ArrayList;

public class FloatingMenuView extends android.support.v7.widget.LinearLayoutCompat {
    /**
     * An anonymous instance of the member-less MenuCallback interface; getMenu passes it to the
     * menu it creates.
     */
    ViewGroupMenu.MenuCallback callback = new ViewGroupMenu.MenuCallback() {};
    private OnMenuItemClickListener clickListener;
    /**
     * Null until the first getMenu call; from then on every call returns this same instance, so
     * items added through it persist.
     */
    Menu menu;

    public FloatingMenuView(Context context) {
        this(context, null);
    }

    public FloatingMenuView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FloatingMenuView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * Creates the menu on first use with this layout as its container, so every item added to the
     * menu becomes a child view of this layout.
     */
    Menu getMenu() {
        if (this.menu == null) {
            this.menu = new ViewGroupMenu(this, this.callback);
        }
        return this.menu;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.clickListener = onMenuItemClickListener;
    }

    /**
     * A Menu backed by the child views of a ViewGroup: each added item is both an entry in items
     * and a child of container tagged with that entry, and the two keep the same relative order
     * because add appends to both.
     */
    static final class ViewGroupMenu implements Menu {
        /**
         * Besides the item buttons it may hold other children; updateViews leaves any child whose
         * tag is not a MenuItem untouched.
         */
        ViewGroup container;
        MenuCallback callback;
        /**
         * Kept in the order of add calls; an item's order value is stored on it but does not
         * change its position here or among the views.
         */
        ArrayList<MenuItemImpl> items = new ArrayList<>();
        /**
         * The same listener instance is attached to every item view by add; the clicked view
         * carries its MenuItemImpl as its tag.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                view.getTag();
            }
        };

        interface MenuCallback {
        }

        ViewGroupMenu(ViewGroup viewGroup, MenuCallback menuCallback) {
            this.container = viewGroup;
            this.callback = menuCallback;
        }

        // Syncs each child button with the visibility, icon, title and enabled state of its menu item.
        final void updateViews() {
            // Runs over every child, so each call costs time linear in the child count; add and
            // the item setters all call it.
            for (int i = 0; i < this.container.getChildCount(); i++) {
                View childAt = this.container.getChildAt(i);
                if (childAt.getTag() instanceof MenuItem) {
                    MenuItem menuItem = (MenuItem) childAt.getTag();
                    // GONE takes a hidden item out of the layout, so it leaves no gap in the strip.
                    if (menuItem.isVisible()) {
                        childAt.setVisibility(View.VISIBLE);
                    } else {
                        childAt.setVisibility(View.GONE);
                    }
                    ((ImageButtonWithTooltip) childAt).setImageDrawable(menuItem.getIcon());
                    // The title reaches the button only as its content description, not as visible
                    // text; a null title leaves the description null.
                    childAt.setContentDescription(menuItem.getTitle());
                    childAt.setEnabled(menuItem.isEnabled());
                }
            }
        }

        /**
         * Builds the item, appends it, inflates its button, tags the button with the item and
         * attaches it to the container, then refreshes every button so the new one shows the
         * item's defaults: visible, enabled, no icon. Duplicate item ids are accepted; findItem
         * then returns the earliest.
         */
        @Override
        public final MenuItem add(int groupId, int itemId, int order, CharSequence title) {
            MenuItemImpl menuItemImpl = new MenuItemImpl(this, groupId, itemId, order, title);
            this.items.add(menuItemImpl);
            // Inflating with a null parent ignores the layout_ attributes of the layout's root, so
            // addView below gives the button the container's default layout parameters.
            View inflate = View.inflate(this.container.getContext(), R.layout.pdf_floating_menu_item, null);
            inflate.setTag(menuItemImpl);
            inflate.setOnClickListener(this.itemClickListener);
            this.container.addView(inflate);
            updateViews();
            return menuItemImpl;
        }

        @Override
        public final SubMenu addSubMenu(int i, int i2, int i3, CharSequence charSequence) {
            return null;
        }

        @Override
        public final SubMenu addSubMenu(CharSequence charSequence) {
            return null;
        }

        @Override
        public final MenuItem add(CharSequence charSequence) {
            return null;
        }

        @Override
        public final SubMenu addSubMenu(int i) {
            return null;
        }

        @Override
        public final MenuItem add(int i) {
            return null;
        }

        @Override
        public final MenuItem add(int i, int i2, int i3, int i4) {
            return null;
        }

        @Override
        public final SubMenu addSubMenu(int i, int i2, int i3, int i4) {
            return null;
        }

        @Override
        public final int addIntentOptions(int i, int i2, int i3, ComponentName componentName, Intent[] intentArr, Intent intent, int i4, MenuItem[] menuItemArr) {
            return 0;
        }

        /**
         * Checks items in add order and stops at the first visible one; an empty menu yields
         * false.
         */
        @Override
        public final boolean hasVisibleItems() {
            for (int i = 0; i < size(); i++) {
                if (getItem(i).isVisible()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final void clear() {
        }

        @Override
        public final void close() {
        }

        /**
         * A linear scan in add order: the first item with a matching id wins, and null comes back
         * when none matches.
         */
        @Override
        public final MenuItem findItem(int id) {
            for (int index = 0; index < size(); index++) {
                if (items.get(index).getItemId() == id) {
                    return items.get(index);
                }
            }
            return null;
        }

        /**
         * Indexes the items list directly, so an index outside 0 to size()-1 throws
         * IndexOutOfBoundsException.
         */
        @Override
        public final MenuItem getItem(int index) {
            return this.items.get(index);
        }

        @Override
        public final boolean isShortcutKey(int i, KeyEvent keyEvent) {
            return false;
        }

        @Override
        public final boolean performIdentifierAction(int i, int i2) {
            return false;
        }

        @Override
        public final boolean performShortcut(int i, KeyEvent keyEvent, int i2) {
            return false;
        }

        @Override
        public final void removeGroup(int i) {
        }

        @Override
        public final void removeItem(int i) {
        }

        @Override
        public final void setGroupCheckable(int i, boolean z, boolean z2) {
        }

        @Override
        public final void setGroupEnabled(int i, boolean z) {
        }

        @Override
        public final void setGroupVisible(int i, boolean z) {
        }

        @Override
        public final void setQwertyMode(boolean z) {
        }

        /**
         * Counts menu items only, not container children, which may include views that are not
         * items.
         */
        @Override
        public final int size() {
            return this.items.size();
        }
    }

    /**
     * State holder for one button; its state setters (icon, visibility, enabled, checked,
     * checkable, condensed title) each call menu.updateViews so the change shows at once, and
     * return this for chaining.
     */
    static final class MenuItemImpl implements MenuItem {
        Drawable icon;
        /**
         * Visible and enabled start as true, so the first refresh after add shows a clickable
         * button.
         */
        boolean visible = true;
        boolean enabled = true;
        boolean checked;
        boolean checkable;
        int order;
        int groupId;
        int itemId;
        String title;
        String titleCondensed;
        ViewGroupMenu menu;

        MenuItemImpl(ViewGroupMenu menu, int groupId, int itemId, int order, CharSequence title) {
            this.menu = menu;
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            // Converted to String at construction; a null title stays null and getTitle then
            // returns null.
            if (title != null) {
                this.title = title.toString();
            }
        }

        @Override
        public final int getItemId() {
            return this.itemId;
        }

        @Override
        public final int getGroupId() {
            return this.groupId;
        }

        @Override
        public final int getOrder() {
            return this.order;
        }

        @Override
        public final SubMenu getSubMenu() {
            return null;
        }

        @Override
        public final boolean hasSubMenu() {
            return false;
        }

        @Override
        public final CharSequence getTitle() {
            return this.title;
        }

        @Override
        public final CharSequence getTitleCondensed() {
            return this.titleCondensed;
        }

        @Override
        public final MenuItem setTitle(CharSequence charSequence) {
            return null;
        }

        @Override
        public final MenuItem setTitle(int i) {
            return null;
        }

        @Override
        public final MenuItem setTitleCondensed(CharSequence charSequence) {
            // A null argument clears the condensed title. The refresh that follows re-reads only
            // icon, title, visibility and enabled state.
            if (charSequence != null) {
                this.titleCondensed = charSequence.toString();
            } else {
                this.titleCondensed = null;
            }
            this.menu.updateViews();
            return this;
        }

        /**
         * Resolves the resource through the container's context and hands the Drawable to the
         * other overload, which stores it and refreshes; an unknown id throws
         * Resources.NotFoundException.
         */
        @Override
        public final MenuItem setIcon(int i) {
            return setIcon(this.menu.container.getContext().getResources().getDrawable(i));
        }

        @Override
        public final MenuItem setIcon(Drawable drawable) {
            this.icon = drawable;
            this.menu.updateViews();
            return this;
        }

        @Override
        public final char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public final ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public final char getNumericShortcut() {
            return 0;
        }

        @Override
        public final Intent getIntent() {
            return null;
        }

        @Override
        public final boolean isCheckable() {
            return this.checkable;
        }

        @Override
        public final boolean isChecked() {
            return this.checked;
        }

        @Override
        public final boolean isEnabled() {
            return this.enabled;
        }

        @Override
        public final MenuItem setCheckable(boolean z) {
            this.checkable = z;
            this.menu.updateViews();
            return this;
        }

        @Override
        public final MenuItem setAlphabeticShortcut(char c) {
            return this;
        }

        @Override
        public final MenuItem setIntent(Intent intent) {
            return null;
        }

        @Override
        public final MenuItem setNumericShortcut(char c) {
            return this;
        }

        @Override
        public final MenuItem setChecked(boolean z) {
            this.checked = z;
            this.menu.updateViews();
            return this;
        }

        /**
         * Disabling also disables the button on the refresh, so it stops delivering clicks.
         */
        @Override
        public final MenuItem setEnabled(boolean z) {
            this.enabled = z;
            this.menu.updateViews();
            return this;
        }

        @Override
        public final Drawable getIcon() {
            return this.icon;
        }

        @Override
        public final boolean isVisible() {
            return this.visible;
        }

        @Override
        public final MenuItem setShowAsActionFlags(int i) {
            return null;
        }

        /**
         * A hidden item's button becomes GONE on the refresh, but the item stays in items, so size
         * and findItem still count and return it while hasVisibleItems skips it.
         */
        @Override
        public final MenuItem setVisible(boolean z) {
            this.visible = z;
            this.menu.updateViews();
            return this;
        }

        @Override
        public final MenuItem setActionView(int i) {
            return null;
        }

        @Override
        public final void setShowAsAction(int i) {
        }

        @Override
        public final MenuItem setActionProvider(ActionProvider actionProvider) {
            return this;
        }

        @Override
        public final ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public final MenuItem setShortcut(char c, char c2) {
            return null;
        }

        @Override
        public final View getActionView() {
            return null;
        }

        @Override
        public final boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public final MenuItem setActionView(View view) {
            return null;
        }

        @Override
        public final boolean collapseActionView() {
            return false;
        }

        @Override
        public final boolean expandActionView() {
            return false;
        }

        @Override
        public final MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener onActionExpandListener) {
            return null;
        }

        @Override
        public final MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
            return null;
        }
    }

    public interface OnMenuItemClickListener {
    }
}

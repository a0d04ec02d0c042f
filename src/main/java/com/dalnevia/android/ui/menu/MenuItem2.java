/*
 * Holds the state of one menu item behind the MenuItem interface, plus fields a viewer reads:
 * change flags for the title and icon, a free tag, resource ids for the title and action view, a
 * sub menu row id, and dropdown and premium-badge flags. Setters return the item so calls can
 * chain. The icon is kept either as a Drawable or as a resource id that getIcon loads lazily. A
 * click reaches the item's listener through invoke, and the expand listener can veto expanding or
 * collapsing.
 */
package com.dalnevia.android.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * An item of a Menu2: what an editor's menu resource (or its code) gives one of its commands. The
 * two-row toolbar shows it as a button (its tag keeps the button's views), a tab when the item has
 * a sub menu.
 */
public class MenuItem2 implements MenuItem
{
    private final Context context;
    private final int groupId;
    /**
     * Unlike the group and the order, the id is not final, because setItemId can change it after
     * creation; a Menu2 sorts by order, which stays fixed.
     */
    private int itemId;
    private final int order;
    private CharSequence title;
    private CharSequence titleCondensed;
    private CharSequence tooltip;
    private CharSequence contentDescription;
    private Drawable icon;
    private int iconRes;
    private Intent intent;
    private char numericShortcut;
    private char alphabeticShortcut;
    private boolean checkable;
    private boolean checked;
    /**
     * Items start visible and enabled, while checkable and checked start false.
     */
    private boolean visible = true;
    private boolean enabled = true;
    private int showAsAction;
    private View actionView;
    private ActionProvider actionProvider;
    private Menu2 subMenu;
    private OnMenuItemClickListener clickListener;
    private OnActionExpandListener expandListener;
    private boolean expanded;
    /**
     * Kept for the caller; the item itself never reads it.
     */
    private Object tag;
    /** The row of the two-row toolbar that shows this item's sub menu; -1 until it is built. */
    public int subMenuRowId = -1;

    public MenuItem2(Context context, int groupId, int itemId, int order, CharSequence title)
    {
        this.context = context;
        this.groupId = groupId;
        this.itemId = itemId;
        this.order = order;
        this.title = title;
    }

    /** The small arrow drawn after the title of an item that opens a list. */
    public static android.graphics.Bitmap getArrow(Context context)
    {
        // Decodes a new Bitmap on each call; nothing is cached here.
        return android.graphics.BitmapFactory.decodeResource(context.getResources(), com.office_center.mymenutoolbar.R.drawable.mstrt_item_arrow);
    }

    /** The item opens a list of choices (a dropdown) instead of a row. */
    public boolean dropdown;
    /** The item shows the premium badge (a paid feature). */
    public boolean hasPremiumBadge;
    /**
     * Set by setTitle(int) and reset to 0 by setTitle(CharSequence).
     */
    private int titleId;
    /**
     * Set by setActionView(int). The layout is only recorded, not inflated, so getActionView still
     * returns whatever setActionView(View) gave.
     */
    private int actionViewId;
    /**
     * Both setIcon forms raise iconChanged, and both setTitle forms raise titleChanged. Only the
     * clear methods lower them, so each stays true until its matching clear call.
     */
    private boolean iconChanged;
    private boolean titleChanged;

    /** The title's string resource, 0 when the title was given as text. */
    public final int getTitleId()
    {
        return titleId;
    }

    /** The layout of the item's own view, 0 for the standard button. */
    public final int getActionViewId()
    {
        return actionViewId;
    }

    public final Drawable getPremiumBadge()
    {
        // Loads the drawable anew on each call.
        return ContextCompat.getDrawable(context, com.office_center.mymenutoolbar.R.drawable.mstrt_premium_badge);
    }

    /** The icon changed since its view last showed it. */
    public final boolean isIconChanged()
    {
        return iconChanged;
    }

    public final void clearIconChanged()
    {
        iconChanged = false;
    }

    public final boolean isTitleChanged()
    {
        return titleChanged;
    }

    public final void clearTitleChanged()
    {
        titleChanged = false;
    }

    public final Object getTag()
    {
        return tag;
    }

    public final void setTag(Object tag)
    {
        this.tag = tag;
    }

    /**
     * Package-private. Menu2.addSubMenu calls it right after making the item, which makes
     * hasSubMenu true.
     */
    final void setSubMenu(Menu2 subMenu)
    {
        this.subMenu = subMenu;
    }

    @Override public int getItemId() { return itemId; }
    public final void setItemId(int itemId) { this.itemId = itemId; }
    @Override public int getGroupId() { return groupId; }
    @Override public int getOrder() { return order; }
    /**
     * Resets titleId, since a text title has no resource behind it.
     */
    @Override public MenuItem setTitle(CharSequence title) { this.title = title; titleId = 0; titleChanged = true; return this; }
    /**
     * The order matters: setTitle(CharSequence) first resets titleId to 0, and only then is it set
     * to the resource. A call with a string id leaves titleId as that id and titleChanged true.
     */
    @Override public MenuItem setTitle(int title) { setTitle(context.getText(title)); titleId = title; return this; }
    @Override public CharSequence getTitle() { return title; }
    @Override public MenuItem setTitleCondensed(CharSequence title) { titleCondensed = title; return this; }
    /**
     * Falls back to the full title when no condensed title is set.
     */
    @Override public CharSequence getTitleCondensed() { return titleCondensed != null ? titleCondensed : title; }
    /**
     * The two icon forms exclude each other: a Drawable clears the resource id, and a resource id
     * clears the Drawable so that getIcon loads it anew.
     */
    @Override public MenuItem setIcon(Drawable icon) { this.icon = icon; iconRes = 0; iconChanged = true; return this; }
    @Override public MenuItem setIcon(int iconRes) { this.iconRes = iconRes; icon = null; iconChanged = true; return this; }

    @Override
    public Drawable getIcon()
    {
        // The resource is loaded once and cached in icon until the next setIcon. With neither a
        // Drawable nor a resource the result is null.
        if (icon == null && iconRes != 0)
            icon = ContextCompat.getDrawable(context, iconRes);
        return icon;
    }

    @Override public MenuItem setIntent(Intent intent) { this.intent = intent; return this; }
    @Override public Intent getIntent() { return intent; }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar)
    {
        numericShortcut = numericChar;
        alphabeticShortcut = alphaChar;
        return this;
    }

    @Override public MenuItem setNumericShortcut(char numericChar) { numericShortcut = numericChar; return this; }
    @Override public char getNumericShortcut() { return numericShortcut; }
    @Override public MenuItem setAlphabeticShortcut(char alphaChar) { alphabeticShortcut = alphaChar; return this; }
    @Override public char getAlphabeticShortcut() { return alphabeticShortcut; }
    @Override public MenuItem setCheckable(boolean checkable) { this.checkable = checkable; return this; }
    @Override public boolean isCheckable() { return checkable; }
    @Override public MenuItem setChecked(boolean checked) { this.checked = checked; return this; }
    @Override public boolean isChecked() { return checked; }
    @Override public MenuItem setVisible(boolean visible) { this.visible = visible; return this; }
    @Override public boolean isVisible() { return visible; }
    @Override public MenuItem setEnabled(boolean enabled) { this.enabled = enabled; return this; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public boolean hasSubMenu() { return subMenu != null; }
    @Override public SubMenu getSubMenu() { return subMenu; }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener)
    {
        clickListener = menuItemClickListener;
        return this;
    }

    /** Gives the click to the item's own listener; false when it has none or it declined. */
    public final boolean invoke()
    {
        // Without a listener the click is not handled; otherwise the listener's return value is
        // the result.
        return clickListener != null && clickListener.onMenuItemClick(this);
    }

    @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
    /**
     * Both forms store the same value; only setShowAsActionFlags returns the item.
     */
    @Override public void setShowAsAction(int actionEnum) { showAsAction = actionEnum; }
    @Override public MenuItem setShowAsActionFlags(int actionEnum) { showAsAction = actionEnum; return this; }

    public final int getShowAsAction()
    {
        return showAsAction;
    }

    /**
     * The view is kept as given, apart from the layout id stored by setActionView(int).
     */
    @Override public MenuItem setActionView(View view) { actionView = view; return this; }

    @Override
    public MenuItem setActionView(int resId)
    {
        actionViewId = resId;
        return this;
    }

    @Override public View getActionView() { return actionView; }
    @Override public MenuItem setActionProvider(ActionProvider provider) { actionProvider = provider; return this; }
    @Override public ActionProvider getActionProvider() { return actionProvider; }

    @Override
    public boolean expandActionView()
    {
        // The listener can veto: if it returns false, expanded stays as it was and the call
        // returns false. Without a listener the state always changes.
        if (expandListener != null && !expandListener.onMenuItemActionExpand(this))
            return false;
        expanded = true;
        return true;
    }

    @Override
    public boolean collapseActionView()
    {
        // The expand listener gets the same veto here as in expandActionView.
        if (expandListener != null && !expandListener.onMenuItemActionCollapse(this))
            return false;
        expanded = false;
        return true;
    }

    @Override public boolean isActionViewExpanded() { return expanded; }
    @Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { expandListener = listener; return this; }
    @Override public MenuItem setContentDescription(CharSequence description) { contentDescription = description; return this; }
    @Override public CharSequence getContentDescription() { return contentDescription; }
    @Override public MenuItem setTooltipText(CharSequence tooltipText) { tooltip = tooltipText; return this; }
    @Override public CharSequence getTooltipText() { return tooltip; }

    @Override
    public String toString()
    {
        // A null title prints as an empty string rather than "null".
        return title != null ? title.toString() : "";
    }
}

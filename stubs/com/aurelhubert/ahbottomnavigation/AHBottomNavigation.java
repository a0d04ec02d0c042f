// Stand-in for the AHBottomNavigation library (com.aurelhubert:ahbottomnavigation), which Maven
// Central does not serve: a bar of tabs, one selected at a time, each with an optional badge.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub, titles, icons and badges all sit in one TextView per tab, with the icon drawn
 * above the text. The library builds separate views for these and animates them.
 */
public class AHBottomNavigation extends LinearLayout {

    public enum TitleState {
        SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE
    }

    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<AHNotification> notifications = new ArrayList<>();
    private final List<TextView> views = new ArrayList<>();
    private OnTabSelectedListener tabSelectedListener;
    private int currentItem = 0;
    private int accentColor = 0xFF000000;
    private int inactiveColor = 0xFF808080;
    /**
     * This colour is stored but never read. The stub shows a badge as its text in parentheses
     * after the title, not as the library's coloured bubble over the icon.
     */
    private int notificationBackgroundColor = 0xFFFF0000;
    private float titleActiveTextSize = 0;
    private float titleInactiveTextSize = 0;
    private boolean forceTint;
    private boolean behaviorTranslationEnabled = true;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        notifications.add(new AHNotification());
        final int index = items.size() - 1;
        TextView view = new TextView(getContext());
        view.setText(item.getTitle(getContext()));
        view.setGravity(Gravity.CENTER);
        Drawable icon = item.getDrawable(getContext());
        view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(index, true);
            }
        });
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        views.add(view);
        updateItems();
    }

    public int getItemsCount() {
        return items.size();
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    /**
     * With useCallback the listener is asked first; a reselect reports wasSelected, and a listener
     * returning false keeps the current tab.
     */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position >= items.size()) {
            Log.w("AHBottomNavigation", "The position is out of bounds of the items (" + items.size() + " elements)");
            return;
        }
        if (useCallback && tabSelectedListener != null && position >= 0) {
            boolean allowed = tabSelectedListener.onTabSelected(position, position == currentItem);
            if (!allowed) {
                return;
            }
        }
        currentItem = position;
        updateItems();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        accentColor = color;
        updateItems();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        updateItems();
    }

    public void setTitleTextSize(float activeSize, float inactiveSize) {
        titleActiveTextSize = activeSize;
        titleInactiveTextSize = inactiveSize;
        updateItems();
    }

    /**
     * The flag is only stored and nothing reads it, so this bar never hides on scroll as it does
     * with the library's translation behaviour.
     */
    public void setBehaviorTranslationEnabled(boolean enabled) {
        behaviorTranslationEnabled = enabled;
    }

    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        updateItems();
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        updateItems();
    }

    public void setNotificationBackgroundColor(int color) {
        notificationBackgroundColor = color;
        updateItems();
    }

    public void setNotification(AHNotification notification, int itemPosition) {
        if (itemPosition < 0 || itemPosition > items.size() - 1) {
            throw new IndexOutOfBoundsException("The position (" + itemPosition
                    + ") is out of bounds of the items (" + items.size() + " elements)");
        }
        notifications.set(itemPosition, notification == null ? new AHNotification() : notification);
        updateItems();
    }

    private void updateItems() {
        for (int i = 0; i < views.size(); i++) {
            TextView view = views.get(i);
            boolean active = i == currentItem;
            int color = active ? accentColor : inactiveColor;
            view.setSelected(active);
            view.setTextColor(color);
            if (forceTint) {
                for (Drawable d : view.getCompoundDrawables()) {
                    if (d != null) {
                        d.setTintList(ColorStateList.valueOf(color));
                    }
                }
            }
            float size = active ? titleActiveTextSize : titleInactiveTextSize;
            if (size > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
            String title = items.get(i).getTitle(getContext());
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW
                    || (titleState == TitleState.SHOW_WHEN_ACTIVE && active);
            AHNotification notification = notifications.get(i);
            String text = showTitle ? title : "";
            if (!notification.isEmpty()) {
                text = text + " (" + notification.getText() + ")";
            }
            view.setText(text);
            view.setContentDescription(title);
        }
    }
}

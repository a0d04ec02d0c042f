/*
 * Backs a list with one TextView per label, with the matching icon on its left and rows greyed
 * whose enabled flag is false. The icons and enabled arrays are read at the same position as
 * labels, so when given they must be at least as long. Either may be null, meaning no icons or
 * every row enabled.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a small choice list (paste options, spell check direction): a label with its icon;
 * a row that is not enabled shows greyed and can't be picked.
 */
public class IconListAdapter extends BaseAdapter {
    private final Context context;
    private final String[] labels;
    private final Drawable[] icons;
    private final boolean[] enabled;

    public IconListAdapter(Context context, String[] labels, Drawable[] icons, boolean[] enabled) {
        this.context = context;
        this.labels = labels;
        this.icons = icons;
        this.enabled = enabled;
    }

    /** The picture of a resource, or null. */
    public static Drawable getDrawable(Context context, int resId) {
        try {
            // Any failure, such as an unknown resource id, yields null, which getView shows as a
            // row without an icon.
            return ContextCompat.getDrawable(context, resId);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the list ask isEnabled for each row, so disabled rows can't be tapped.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabled == null || enabled[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused, so every property is set again: it may still carry
        // another row's text, icon and state.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 12 dp in pixels (24 px at density 2.0), used for the padding and the gap to the icon.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(padding);
        view.setText(labels[position]);
        Drawable icon = icons != null ? icons[position] : null;
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        view.setEnabled(isEnabled(position));
        return view;
    }
}

/*
 * Extends ListPopup so the popup can be pinned to a fixed position and one row can be shown as
 * checked. offsetX and offsetY replace the caller's coordinates in showAtLocation and update once
 * they are set. Only the constructor that takes a list of strings builds a CheckableListAdapter
 * and keeps it, so isCheckable and setCheckedPosition change behaviour only for popups made that
 * way.
 */
package com.dalnevia.office.pdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListAdapter;

import com.dalnevia.office.ui.ListPopup;

import java.util.List;

public final class CheckablePopupWindow extends ListPopup {
    /**
     * Integer.MAX_VALUE means "not set"; any other value overrides the matching coordinate.
     */
    int offsetY = Integer.MAX_VALUE;
    int offsetX = Integer.MAX_VALUE;

    private CheckableListAdapter mCheckableAdapter;

    public CheckablePopupWindow(View anchor, View nestedView, ListAdapter adapter,
            AdapterView.OnItemClickListener listener) {
        super(anchor, nestedView, adapter, listener);
    }

    private CheckablePopupWindow(View anchor, View nestedView, CheckableListAdapter adapter,
            AdapterView.OnItemClickListener listener) {
        super(anchor, nestedView, adapter, listener);
        mCheckableAdapter = adapter;
    }


    public CheckablePopupWindow(View anchor, View nestedView, List<String> entries, int resource, AdapterView.OnItemClickListener listener) {
        this(anchor, nestedView, new CheckableListAdapter(anchor.getContext(), resource, entries), listener);
    }

    @Override
    public final void showAtLocation(View parent, int gravity, int x, int y) {
        // With offsetX 40 and offsetY unset, a call with (10, 20) shows the popup at (40, 20).
        super.showAtLocation(parent, gravity,
                offsetX == Integer.MAX_VALUE ? x : offsetX,
                        offsetY == Integer.MAX_VALUE ? y : offsetY);
    }

    @Override
    public final void update(int x, int y, int width, int height, boolean force) {
        super.update(
                offsetX == Integer.MAX_VALUE ? x : offsetX,
                        offsetY == Integer.MAX_VALUE ? y : offsetY,
                                width, height, force);
    }

    @Override
    protected final boolean isCheckable() {
        // Always true when built from a string list; otherwise the base class decides.
        return mCheckableAdapter != null ? true : super.isCheckable();
    }

    public final void setCheckedPosition(int index) {
        // Does nothing for other adapters. The new index shows on rows the next time getView binds
        // them.
        if (mCheckableAdapter != null)
            mCheckableAdapter.checkedIndex = index;
    }

    public static final class CheckableListAdapter extends ArrayAdapter<String> {
        /**
         * -1 matches no position, so no row starts checked.
         */
        int checkedIndex = -1;

        public CheckableListAdapter(Context context, int resId, List<String> entries) {
            super(context, resId, entries);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);
            // Recycled rows have their state set again on every bind, so an old check mark does
            // not carry over; rows that are not Checkable come back as built.
            if (convertView instanceof Checkable) {
                ((Checkable) convertView).setChecked(checkedIndex == position);
            }
            return convertView;
        }
    }
}

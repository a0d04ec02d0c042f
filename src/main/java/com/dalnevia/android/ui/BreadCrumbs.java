package com.dalnevia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevia.libfilemng.BreadCrumbsListener;
import com.dalnevia.libfilemng.fragment.LocationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The path to the shown folder as a row of titles ("Internal storage › Documents"), scrolled to
 * its end. A tap on a title goes to that location through the listener.
 */
public class BreadCrumbs extends HorizontalScrollView {
    /**
     * Set while the host rewinds its back stack itself, so the listener leaves that change alone.
     */
    public boolean ignoreBackStackChange;
    private final LinearLayout row;
    private final List<LocationInfo> locations = new ArrayList<>();
    private BreadCrumbsListener listener;
    private boolean viewsFocusable;

    public BreadCrumbs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setBreadCrumbsListener(BreadCrumbsListener listener) {
        this.listener = listener;
    }

    public void setViewsFocusable(boolean focusable) {
        viewsFocusable = focusable;
        for (int i = 0; i < row.getChildCount(); i++)
            row.getChildAt(i).setFocusable(focusable);
    }

    /** The file manager's tablet toolbar style; the crumbs here have one style only. */
    public void setFcTabletToolbar(boolean fcTabletToolbar) {
    }

    /** Whether the last crumb (phone layout) shows an icon (1) or not (0); it never does here. */
    public void setPhoneBreadcrumbLastIcon(int icon) {
    }

    public void setLocations(List<LocationInfo> newLocations) {
        locations.clear();
        if (newLocations != null)
            locations.addAll(newLocations);
        row.removeAllViews();
        for (int i = 0; i < locations.size(); i++) {
            final int index = i;
            TextView crumb = new TextView(getContext());
            crumb.setText(i == 0 ? locations.get(i).title : "\u203A " + locations.get(i).title);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            crumb.setPadding(pad, pad, pad, pad);
            crumb.setFocusable(viewsFocusable);
            crumb.setEnabled(i < locations.size() - 1);
            crumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onCrumbClicked(locations.get(index), index, locations.size());
                }
            });
            row.addView(crumb);
        }
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(FOCUS_RIGHT);
            }
        });
    }

    /** Drops the shown path. */
    public void reset() {
        setLocations(null);
    }
}

package com.dalnevia.office.fragment.recentfiles;

import com.dalnevia.android.ui.recyclerview.FileBrowserItem;

/**
 * Footer row of a collapsible recent files section: "x more" while collapsed, "less" while
 * expanded. Its label and icon are set when it is bound.
 */
final class CollapseHeaderItem extends FileBrowserItem {

    CollapseHeaderItem(String title, int iconRes) {
        super(title);
    }

    @Override
    public int getViewType() {
        return 4;
    }
}

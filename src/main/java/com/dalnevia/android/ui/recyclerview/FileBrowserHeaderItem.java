package com.dalnevia.android.ui.recyclerview;

/**
 * Section header. A section with both button texts can be collapsed and expanded; the button
 * offers the other state. A fixed section shows all its rows and no button.
 */
public class FileBrowserHeaderItem extends FileBrowserItem {
    public enum State {
        fixed, collapsed, expanded
    }

    public final String expandText;
    public final String collapseText;
    public State state = State.fixed;

    public FileBrowserHeaderItem(String title, int iconRes, String expandText, String collapseText) {
        super(title);
        this.expandText = expandText;
        this.collapseText = collapseText;
    }

    public boolean isCollapsible() {
        return expandText != null && collapseText != null;
    }

    public String getButtonText() {
        if (state == State.collapsed) {
            return expandText;
        } else if (state == State.expanded) {
            return collapseText;
        }
        return null;
    }

    @Override
    public int getViewType() {
        return 0;
    }
}

package com.dalnevia.android.ui.recyclerview;

/**
 * An item of a list section: what a collapsed section keeps aside until it is expanded.
 */
public abstract class ListItem extends AdapterItem {
    protected ListItem(String title) {
        super(title);
    }
}

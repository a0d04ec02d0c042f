package com.dalnevia.android.ui.recyclerview;

/**
 * A row click listener of a list whose view mode can change.
 */
public interface ModeUpdateListener extends EntryClickListener {
}

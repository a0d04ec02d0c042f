package com.dalnevia.libfilemng.library;

import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;

/**
 * A place of the library (a storage root or cloud account of one kind of files), shown as a
 * folder under its title, with its icon and a description (the account's name).
 */
public class LibraryEntry extends BaseEntry {
    private final Uri uri;
    private final String title;
    private final int icon;
    private final CharSequence description;

    public LibraryEntry(Uri uri, String title, int icon, CharSequence description) {
        this.uri = uri;
        this.title = title;
        this.icon = icon;
        this.description = description;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public CharSequence getDescription() {
        return description;
    }

    @Override
    public int getIconResId() {
        return icon;
    }

    /** A place heads the files under it. */
    public boolean isSectionHeader() {
        return false;
    }

    @Override
    public void bindView(EntryViewHolder holder) {
        TextView label = holder.getLabelView();
        if (label != null)
            label.setText(title);
        ImageView iconView = holder.getIconView();
        if (iconView != null && getIconResId() > 0)
            iconView.setImageResource(getIconResId());
        TextView desc = holder.descView();
        if (desc != null)
            desc.setText(description);
    }
}

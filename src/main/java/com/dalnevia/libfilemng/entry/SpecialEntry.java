/*
 * Describes a drawer or list row that is not a file, holding a fixed title, icon, uri and optional
 * description. bindView writes these into whichever views the row's layout has. The overrides shut
 * off file behaviour: no deleting, selecting or renaming, no folder, no timestamp and no content.
 */
package com.dalnevia.libfilemng.entry;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;

import java.io.InputStream;

/**
 * A list row that stands for a location or an action, not a file: a title, an icon (a resource or
 * a drawable), an optional description line, and the URI that opens it.
 */
public class SpecialEntry extends BaseEntry {
    private final String name;
    private final int iconRes;
    private final Drawable iconDrawable;
    private final Uri uri;
    private final String description;

    /**
     * This constructor uses a resource icon (0 for none) and the layout given; there is no
     * drawable icon.
     */
    public SpecialEntry(String name, int iconRes, Uri uri, String description, int layoutResId) {
        super(layoutResId);
        this.name = name;
        this.iconRes = iconRes;
        this.iconDrawable = null;
        this.uri = uri;
        this.description = description;
    }

    /**
     * This constructor uses a drawable icon with the standard drawer item layout; there is no
     * resource icon and no description.
     */
    public SpecialEntry(String name, Drawable icon, Uri uri) {
        super(R.layout.navigation_drawer_list_item);
        this.name = name;
        this.iconRes = 0;
        this.iconDrawable = icon;
        this.uri = uri;
        this.description = null;
    }

    @Override
    public void bindView(EntryViewHolder holder) {
        // Layouts differ, so a label or icon view may be missing and is then skipped.
        TextView label = holder.getLabelView();
        if (label != null)
            label.setText(name);
        ImageView icon = holder.getIconView();
        if (icon != null) {
            // The drawable takes precedence over the resource; with neither, the view's image is
            // cleared rather than left as it was.
            if (iconDrawable != null)
                icon.setImageDrawable(iconDrawable);
            else if (iconRes != 0)
                icon.setImageResource(iconRes);
            else
                icon.setImageDrawable(null);
        }
        // The description goes only into a TextView with id description, and a null description
        // hides it with GONE so it takes no space.
        View desc = holder.findView(R.id.description);
        if (desc instanceof TextView) {
            ((TextView) desc).setText(description);
            desc.setVisibility(description != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public int getIcon() {
        return iconRes;
    }

    @Override
    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    @Override
    public CharSequence getDescription() {
        return description;
    }

    /**
     * None of these rows can be deleted, selected or renamed, and none is a folder.
     */
    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isRenamable() {
        return false;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    /**
     * No content stands behind the row, so callers get null rather than a stream.
     */
    @Override
    public InputStream getInputStream() {
        return null;
    }
}

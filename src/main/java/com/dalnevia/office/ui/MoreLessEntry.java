/*
 * A list entry that shows a label and an expand or collapse arrow, optionally with an icon. It
 * reports itself as neither selectable, deletable, renamable nor a directory. The constructor used
 * picks the row layout, so bindView finds an icon view only in the icon layout.
 */
package com.dalnevia.office.ui;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;
import com.dalnevia.office.officeCommon.R;

import java.io.InputStream;

public class MoreLessEntry extends BaseEntry {
    /**
     * True shows the expand-more arrow and false the expand-less arrow.
     */
    public final boolean more;
    private final String msg;
    private Drawable icon;
    private Uri uri;

    public MoreLessEntry(boolean more, String msg) {
        super(R.layout.navigation_list_more_less);
        this.more = more;
        this.msg = msg;

        // The icon stays null here, and the URI is the empty URI rather than null.
        uri = Uri.EMPTY;
    }

    public MoreLessEntry(boolean more, String msg, Drawable icon, Uri uri) {
        super(R.layout.navigation_list_more_less_with_icon);
        this.more = more;
        this.msg = msg;
        this.icon = icon;
        this.uri = uri;
    }

    @Override
    public final void bindView(EntryViewHolder entryViewHolder) {
        entryViewHolder.getLabelView().setText(msg);

        // The layout without an icon has no icon view, so that step is skipped.
        if (entryViewHolder.getIconView() != null) {
            entryViewHolder.getIconView().setImageDrawable(icon);
        }

        // Both layouts must contain an ImageView with the moreless id, otherwise the next call
        // fails.
        ImageView iv = (ImageView)entryViewHolder.findView(R.id.moreless);
        if (more) {
            iv.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        } else {
            iv.setImageResource(R.drawable.ic_expand_less_grey600_24dp);
        }
    }

    @Override
    public final String getName() {
        return null;
    }

    @Override
    public final boolean isDeletable() {
        return false;
    }

    @Override
    public final boolean isSelectable() {
        return false;
    }

    @Override
    public final boolean isDirectory() {
        return false;
    }

    @Override
    public final boolean isRenamable() {
        return false;
    }

    @Override
    public final long getTimestamp() {
        return 0;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final InputStream getInputStream() {
        return null;
    }

    @Override
    public final Drawable getIconDrawable() {
        return icon;
    }

    @Override
    public final Uri getUri() {
        return uri;
    }
}

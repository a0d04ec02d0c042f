/*
 * Binds like its SpecialEntry parent, then shows the stored count in the view with id badge.
 */
package com.dalnevia.libfilemng.entry.badge;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.entry.SpecialEntry;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;

/**
 * A drawer entry with a count badge (unread chats or messages); no badge while the count is 0.
 */
public class BadgeEntry extends SpecialEntry {
    private int count;

    public BadgeEntry(String name, int iconRes, Uri uri, int layoutResId, int count) {
        super(name, iconRes, uri, null, layoutResId);
        this.count = count;
    }

    @Override
    public void bindView(EntryViewHolder holder) {
        super.bindView(holder);
        View badge = holder.findView(R.id.badge);
        // Layouts whose badge view is missing or is not a TextView are left as the parent bound
        // them; a count of 0 or less clears the text and hides the view with GONE, so it takes no
        // room.
        if (badge instanceof TextView) {
            ((TextView) badge).setText(count > 0 ? String.valueOf(count) : "");
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}

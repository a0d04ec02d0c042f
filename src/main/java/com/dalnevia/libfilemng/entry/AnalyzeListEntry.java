/*
 * Wraps a file or folder from a storage analysis as a list row, with an optional size, name and
 * description that replace the file's own values. The percentage string is returned from
 * getPercent. bindView records whether the row is selected and passes that state to getIconResId.
 * When the entry's category has changeSelectedTextColor, bindView saves the size, description and
 * name colors. It then paints a selected row white on the category color, or calls restoreColors
 * for an unselected row. restoreColors puts back the saved colors and the theme's fb_list_item_bg
 * background.
 */
package com.dalnevia.libfilemng.entry;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.analyze.Category;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;

import java.io.File;

public class AnalyzeListEntry extends FileListEntry
{
    private final String percent;
    /**
     * The value -1 means no override, and the value from FileListEntry is used instead.
     */
    private final long sizeOverride;
    private final String displayNameOverride;
    private final String descriptionOverride;

    /**
     * This value is only updated by bindView, so getIconResId reflects the selection as of the
     * last bind.
     */
    private boolean boundAndSelected; // selection state captured in bindView
    /**
     * This field may stay null, and then bindView changes no colors.
     */
    public Category cat;

    public AnalyzeListEntry(File file, String percent)
    {
        this(file, -1, percent);
    }

    public AnalyzeListEntry(File file, long sizeOverride, String percent)
    {
        super(file);
        this.percent = percent;
        this.sizeOverride = sizeOverride;
        displayNameOverride = null;
        descriptionOverride = null;
        // Directories shown in grid mode also use the two-row layout.
        _gridDirectoryLayoutResId = R.layout.file_list_item_two_rows;
    }

    public AnalyzeListEntry(File f, String name, String desc, long size, String percent)
    {
        // A null name or description here falls back to the file's own value through the getters
        // below.
        super(f);
        this.percent = percent;
        this.sizeOverride = size;
        this.displayNameOverride = name;
        this.descriptionOverride = desc;
        _gridDirectoryLayoutResId = R.layout.file_list_item_two_rows;
    }

    @Override
    public final boolean hasKnownSize()
    {
        // Without an override, only regular files have a known size; for example, a directory
        // built with sizeOverride -1 reports false, but the same call on a file reports true.
        return sizeOverride != -1 || !_isDirectory;
    }

    @Override
    public final long getSize()
    {
        return (sizeOverride != -1) ? sizeOverride : super.getSize();
    }

    @Override
    public final int getIconResId()
    {
        return boundAndSelected ? R.drawable.selection : super.getIconResId();
    }

    @Override
    public final void bindView(EntryViewHolder vh)
    {
        // This is set before super.bindView, so getIconResId already returns the selection icon if
        // the superclass bind asks for it.
        boundAndSelected = vh.adapter.selection.isSelected(this);
        super.bindView(vh);

        if (cat != null && cat.changeSelectedTextColor)
        {
            // All three colors are saved together, which is what the assertion in restoreColors
            // expects.
            vh.saveTextColor(vh.getSizeView(), R.id.cslSize);
            vh.saveTextColor(vh.getDescriptionView(), R.id.cslDesc);
            vh.saveTextColor(vh.getNameView(), R.id.cslName);

            if (boundAndSelected)
            {
                vh.getSizeView().setTextColor(Color.WHITE);
                vh.getDescriptionView().setTextColor(Color.WHITE);
                vh.getNameView().setTextColor(Color.WHITE);
                // The background comes from the category's color resource, so the white text
                // stands out on it.
                vh.itemView.setBackgroundResource(cat.colorId);
            }
            else
            {
                restoreColors(vh);
            }
        }
    }

    @Override
    public final void restoreColors(EntryViewHolder vh)
    {
        super.restoreColors(vh);

        ColorStateList savedSizeColor = vh.getSavedTextColor(R.id.cslSize);
        ColorStateList savedDescColor = vh.getSavedTextColor(R.id.cslDesc);
        ColorStateList savedNameColor = vh.getSavedTextColor(R.id.cslName);

        // The three saved colors must be all present or all absent, since bindView saves them as a
        // set.
        boolean bothSetOrBothUnset =
                (savedSizeColor == null) == (savedDescColor == null) &&
                (savedDescColor == null) == (savedNameColor == null);

        UiUtils.assertTrue(bothSetOrBothUnset);

        if (savedSizeColor != null)
        {
            vh.getSizeView().setTextColor(savedSizeColor);
            vh.getDescriptionView().setTextColor(savedDescColor);
            vh.getNameView().setTextColor(savedNameColor);
            View itemView = vh.itemView;
            TypedValue value = new TypedValue();
            // Resolves the theme's list-item background attribute, so the selection fill is
            // replaced by the normal background and not by a fixed resource.
            vh.itemView.getContext().getTheme().resolveAttribute(R.attr.fb_list_item_bg, value, true);
            itemView.setBackgroundResource(value.resourceId);
        }
    }

    @Override
    public final CharSequence getDescription()
    {
        return descriptionOverride != null ? descriptionOverride : super.getDescription();
    }

    @Override
    protected final String getPercent() {
        return percent;
    }

    @Override
    public final String getDisplayName()
    {
        return displayNameOverride != null ? displayNameOverride : super.getDisplayName();
    }
}

/*
 * Turns one storage-analysis category into a list row that shows a precomputed size and a
 * percentage string in a two-row layout. When the category mode is ALL, bindView first saves the
 * name view's text color under cslName and then tints the name with the category color. In any
 * other mode it calls restoreColors, which puts that saved color back, so a holder tinted earlier
 * regains its plain look.
 */
package com.dalnevia.libfilemng.entry;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.analyze.AnalyzeDirFragment;
import com.dalnevia.libfilemng.fragment.analyze.Category;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;
import com.dalnevia.libfilemng.library.LibraryEntry;

public class AnalyzeCategoryEntry extends LibraryEntry
{
    /**
     * Supplies both the row icon, through getIconResId, and the tint color used in ALL mode.
     */
    public final Category category;
    private final long size;
    private final String percent;

    private final AnalyzeDirFragment.CategoryMode catMode;

    public AnalyzeCategoryEntry(Uri uri, String fileName, CharSequence description, long size, Category category, String percent, AnalyzeDirFragment.CategoryMode catMode)
    {
        super(uri, fileName, -1, description);

        // Always selects the two-row item layout for category rows.
        _layoutResId = R.layout.file_list_item_two_rows;

        this.category = category;
        this.size = size;
        this.percent = percent;
        this.catMode = catMode;
    }

    @Override
    public final long getSize()
    {
        return size;
    }

    @Override
    protected final String getPercent()
    {
        return percent;
    }

    @Override
    public final void bindView(EntryViewHolder vh)
    {
        super.bindView(vh);

        // INVISIBLE rather than GONE keeps the extra view's space, so category rows keep the same
        // column alignment.
        vh.getExtraView().setVisibility(View.INVISIBLE);

        if (catMode == AnalyzeDirFragment.CategoryMode.ALL)
        {
            // The original color must be saved before tinting, or restoreColors would have nothing
            // to put back when this holder is later bound in another mode.
            vh.saveTextColor(vh.getNameView(), R.id.cslName);

            vh.getNameView().setTextColor(AppContext.get().getResources().getColor(category.colorId));
        }
        else
        {
            restoreColors(vh);
        }

        // The size column shows the percentage text instead of a formatted byte count.
        vh.getSizeView().setText(percent);
    }

    @Override
    public final void restoreColors(EntryViewHolder vh)
    {
        super.restoreColors(vh);
        ColorStateList savedNameColor = vh.getSavedTextColor(R.id.cslName);
        // Nothing is restored when no color was saved, so the current name color stays as it is.
        if (savedNameColor != null)
            vh.getNameView().setTextColor(savedNameColor);
    }

    @Override
    public final int getIconResId()
    {
        return category.icon;
    }

    @Override
    public final boolean hasKnownSize()
    {
        // The size is always given to the constructor, so it is always known.
        return true;
    }

    @Override
    public final boolean isSectionHeader()
    {
        return true;
    }
}

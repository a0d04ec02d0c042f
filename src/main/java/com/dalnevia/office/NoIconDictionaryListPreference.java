/*
 * DictionaryListPreference variant that, after the normal binding, hides the row's first child
 * view when there is one, then applies PreferencesFragment's shared row padding.
 */
package com.dalnevia.office;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ViewGroup;

import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.libfilemng.PreferencesFragment;

public class NoIconDictionaryListPreference extends DictionaryListPreference
{
    public NoIconDictionaryListPreference(Context context, int titleResId, int summaryResId)
    {
        super(context, titleResId, summaryResId);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // Only a ViewGroup row with a first child is changed; any other row just gets the padding.
        if ((holder.itemView instanceof ViewGroup) && ((ViewGroup) holder.itemView).getChildAt(0) != null)
            ViewUtils.hide(((ViewGroup) holder.itemView).getChildAt(0));
        PreferencesFragment.applyRowPadding(holder);
    }
}

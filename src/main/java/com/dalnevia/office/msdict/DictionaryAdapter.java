/*
 * Adapts DictionaryDescriptor entries for a list or spinner, showing each dictionary's name beside
 * an icon. getView and getDropDownView both delegate to bindView and differ only in the text style
 * they pass.
 */
package com.dalnevia.office.msdict;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnevia.office.officeCommon.R;

import java.util.ArrayList;

public final class DictionaryAdapter extends ArrayAdapter<DictionaryConfiguration.DictionaryDescriptor>
{
    /**
     * Applied by getView; dropDownTextStyle is applied by getDropDownView.
     */
    private int textStyle = R.style.DictionaryNameText;
    private int dropDownTextStyle = R.style.DictionaryNameText;
    
    public DictionaryAdapter(final Context context,
        final ArrayList<DictionaryConfiguration.DictionaryDescriptor> dictionaries)
    {
        super(context, R.layout.dictionary_item, dictionaries);
    }
    
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
    {
        return this.bindView(position, convertView, parent, this.dropDownTextStyle);
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        return this.bindView(position, convertView, parent, this.textStyle);
    }
    
    private View bindView(final int position, View view, final ViewGroup parent, final int textStyle)
    {
        final Context context = this.getContext();
        // Recycled views are reused; the text, style and icon are all reset below, so nothing from
        // an earlier item remains.
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.dictionary_item, parent, false);
        final ImageView icon = (ImageView)view.findViewById(R.id.icon);
        final TextView text = (TextView)view.findViewById(R.id.text);
        final DictionaryConfiguration.DictionaryDescriptor dict = this.getItem(position);
        text.setText(dict.toString());
        text.setTextAppearance(context, textStyle);
        // A non-zero resource id wins; otherwise the icon of the installed app for the
        // dictionary's package is used, and a package that is not found clears the icon by setting
        // a null drawable.
        if (dict._iconId != 0)
        {
            icon.setImageResource(dict._iconId);
        }
        else
        {
            Drawable drawable = null;
            try
            {
                drawable = context.getPackageManager().getApplicationIcon(dict._package);
            }
            catch (PackageManager.NameNotFoundException nnfe) {}
            icon.setImageDrawable(drawable);
        }
        return view;
    }
}

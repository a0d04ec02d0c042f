package com.dalnevia.office.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.pdf.R;

import java.util.List;

/**
 * The fonts a user can pick for text, each row showing its name in the font itself.
 */
public final class FontListFactory
{
    private FontListFactory()
    {
    }

    /**
     * The installed fonts, the current one first, for a list of the fragment's screen; selection
     * tells what may be downloaded.
     */
    public static ListAdapter createFontListAdapter(android.support.v4.app.Fragment fragment, String currentFont, FontsBizLogic.FontSelection selection)
    {
        Context context = fragment.getActivity();
        List<String> names = FontsManager.getAvailableFontNames();
        if (currentFont != null && !names.contains(currentFont))
            names.add(0, currentFont);
        return new ArrayAdapter<String>(context, R.layout.pdf_font_list_item, names)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                MSFontPreview preview = (MSFontPreview) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.pdf_font_list_item, parent, false));
                String name = getItem(position);
                preview.setText(name);
                FontsManager.TypefaceEntry entry = FontsManager.getFontEntry(name.toUpperCase(java.util.Locale.ENGLISH), 0);
                preview.setTypeface(entry != null && entry.filePath != null ? Typeface.createFromFile(entry.filePath) : Typeface.DEFAULT);
                return preview;
            }
        };
    }
}

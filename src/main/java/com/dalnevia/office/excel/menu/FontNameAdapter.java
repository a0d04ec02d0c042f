package com.dalnevia.office.excel.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.fonts.FontsBizLogic;

/**
 * The font names of the toolbar's font spinner: the viewer's fontNames (built-in, workbook and
 * system fonts). The list has no header rows before the names.
 */
public class FontNameAdapter extends BaseAdapter implements SpinnerAdapter {

    /** The names shown; null shows an empty list. */
    public String[] items;

    public static FontNameAdapter create(ExcelViewer viewer, FontsBizLogic.FontSelection selection) {
        FontNameAdapter adapter = new FontNameAdapter();
        adapter.items = viewer.fontNames;
        return adapter;
    }

    /** The rows before the first name. */
    public int getHeaderCount() {
        return 0;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.excel_fontsize_bar_item, parent, false);
        ((TextView) view.findViewById(R.id.spinnerTarget)).setText(items[position]);
        return view;
    }
}

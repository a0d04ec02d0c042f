/*
 * Builds spinner rows by inflating one layout and writing the item's toString() into that layout's
 * first child, which must be a TextView. The closed view and the drop-down view are built the same
 * way, and a recycled row is reused when the spinner passes one in.
 */
package com.dalnevia.office.ui.textenc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlerel.office.common.R;

import java.util.List;

public final class EncodingAdapter<E> extends ArrayAdapter<E>
{
	private LayoutInflater inflater;
	private int layoutId = R.layout.text_encoding_spinner_layout;
	
	
	public EncodingAdapter(Context context, List<E> objects)
	{
		// Passing 0 as the text view id does no harm, because both view methods are overridden and
		// find the TextView by its child position.
		super(context, R.layout.text_encoding_spinner_layout, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
        ViewGroup row;
        if (convertView == null)
        {
        	// attachToRoot is false, so the parent only supplies layout parameters and the adapter
        	// view adds the row itself.
        	row = (ViewGroup) inflater.inflate(layoutId, parent, false);
        }
        else
        {
        	row = (ViewGroup) convertView;
        }
        E item = getItem(position);
        ((TextView) row.getChildAt(0)).setText(item.toString());
        return row;
	}
	
	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent)
	{
        ViewGroup row;
        if (convertView == null)
        {
        	row = (ViewGroup) inflater.inflate(layoutId, parent, false);
        }
        else
        {
        	row = (ViewGroup) convertView;
        }
        E item = getItem(position);
        ((TextView) row.getChildAt(0)).setText(item.toString());
        return row;
	}
}

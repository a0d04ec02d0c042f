/*
 * Spinner listing every charset the runtime provides, sorted by label, with a Default entry whose
 * encoding name is "" pinned at index 0. Names in ENCODING_NAMES get a localized label. A listener
 * supplies the starting encoding and is told of each selection that differs from the previous one;
 * with no listener the spinner ignores selections.
 */
package com.dalnevia.office.ui.textenc;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.fenlerel.office.common.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class TextEncodingView extends AppCompatSpinner implements AdapterView.OnItemSelectedListener
{
	private final Map<String, String>	displayNames;
	private ArrayList<EncodingItem>	items;
	private EncodingListener			listener;
	/**
	 * Last encoding reported to the listener; while null, the next selection is always reported.
	 */
	private String						lastEncoding;
	
	
	public TextEncodingView(Context context)
	{
		super(context);
        // displayNames must be loaded before populateItems, which reads it to build the labels.
        displayNames = loadDisplayNames();
        populateItems();
	}

	public TextEncodingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        displayNames = loadDisplayNames();
        populateItems();
	}

	public TextEncodingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        displayNames = loadDisplayNames();
        populateItems();
	}
	
	private Map<String, String>	loadDisplayNames()
	{
		Map<String, String> names = new HashMap<String, String>();
		
		String[] temp = getContext().getResources().getStringArray(R.array.char_encoding_display_names);
		// The resource array is matched to ENCODING_NAMES by index, so both must list the same
		// names in the same order.
		assert temp.length == ENCODING_NAMES.length;
		for (int i = 0; i < temp.length; i++)
			names.put(ENCODING_NAMES[i], temp[i]);
		
		return names;
	}
	
	public void setListener(EncodingListener listener)
	{
		this.listener = listener;
		if (listener == null)
		{
			setOnItemSelectedListener(null);
			return;
		}
		else
			setOnItemSelectedListener(this);
		
		// Cleared so that re-attaching a listener reports the initial selection even when it
		// equals the last encoding.
		lastEncoding = null;
		
		String selEnc = listener.getInitialEncoding();
		int sel = 0;
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).encodingName.equals(selEnc))
			{
				sel = i;
				break;
			}
		}
		
		// An initial encoding not found in the list, null included, leaves index 0, the Default
		// entry.
		setSelection(sel);
	}
	
	private void populateItems()
	{
		SortedMap<String, Charset> charsets = Charset.availableCharsets();
		items = new ArrayList<EncodingItem>(charsets.size()); 
		
		for (Charset charset : charsets.values())
		{
			String name = charset.name();
			String display = this.displayNames.get(name);
			if (display == null)
			{
				display = charset.displayName();
			} else {
				// A known name shows as its localized label followed by the charset name, so
				// KOI8-R appears as its label plus " (KOI8-R)".
				display += " (" + name + ")";
			}
			
			items.add(new EncodingItem(name, display));
		}
		// Sorting runs before Default is inserted, so the label order never moves that entry.
		Collections.sort(items);
		
		// the "Default" entry always stays first
		items.add(0, new EncodingItem("", getContext().getString(R.string.defaultString)));
		
		setAdapter(new EncodingAdapter(getContext(), items));
	}
	
	public final void selectEncoding(String encoding)
	{
		// The search starts at 1 to skip Default; a name that is not found selects index 0.
		int index = 1;
		while (index < items.size())
		{
			if (items.get(index).encodingName.equals(encoding))
			{
				break;
			}
			index++;
		}
		if (index >= items.size())
		{
			index = 0;
		}
		
        setSelection(index);
	}
	
	public String getSelectedEncoding()
	{
		EncodingItem item = (EncodingItem) getSelectedItem();
		return item == null ? null : item.encodingName;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		String enc = getSelectedEncoding();
		// Only a change is forwarded, so selecting the same charset again does not decode again.
		if (!enc.equals(lastEncoding))
		{
			listener.onEncodingSelected(enc);
			lastEncoding = enc;
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
	

	@Override
	protected void onDetachedFromWindow()
	{
		try
		{
			// An IllegalArgumentException thrown by the superclass during detach is swallowed, so
			// detaching the spinner does not fail.
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException ex)
		{
			// ignored
		}
	}
	
	
	/**
	 * Items compare, test equal and hash by label alone, so two charsets with the same label count
	 * as equal.
	 */
	static final class EncodingItem implements Comparable
	{
		final String	encodingName;
		final String	label;
		
		@Override
		public final int compareTo(Object o)
		{
			EncodingItem other = (EncodingItem) o;
			
			return this.label.compareTo(other.label);
		}
		
		EncodingItem(String encodingName, String label)
		{
			this.encodingName = encodingName;
			this.label = label;
		}
		
		@Override
		public final String toString()
		{
			return label;
		}
		
		@Override
		public final boolean equals(Object o)
		{
			if ((o instanceof EncodingItem))
			{
				return this.label.equals(((EncodingItem) o).label);
			}
			
	    	return false;
	    }
		
		@Override
		public final int hashCode()
		{
			return label.hashCode();
		}
	}	
	
	public static final String[]	ENCODING_NAMES =
	{
		"windows-1250",
		"windows-1251",
		"windows-1252",
		"windows-1253",
		"windows-1254",
		"windows-1257",
		"ISO-8859-1",
		"ISO-8859-2",
		"ISO-8859-4",
		"ISO-8859-5",
		"ISO-8859-7",
		"ISO-8859-9",
		"ISO-8859-13",
		"ISO-8859-15",
		"KOI8-R",
		"UTF-7",
		"UTF-8",
		"UTF-16",
		"UTF-16BE",
		"UTF-16LE",
		"UTF-32",
		"UTF-32BE",
		"UTF-32LE",
		"windows-1255",
		"windows-1256",
		"windows-1258",
		"ISO-8859-3",
		"ISO-8859-6",
		"ISO-8859-8",
		"windows-31j",
		"EUC-JP",
		"x-EUC-JP-LINUX",
		"Shift_JIS",
		"ISO-2022-JP",
		"x-mswin-936",
		"GB18030",
		"x-EUC-CN",
		"GBK",	
		"ISCII91",		
		"x-windows-949",
		"EUC-KR",
		"ISO-2022-KR",
		"x-windows-950",
		"x-MS950-HKSCS",
		"x-EUC-TW",
		"Big5",
		"Big5-HKSCS",	
		"TIS-620"
	};
	
	public static interface EncodingListener
	{
		void onEncodingSelected(String encoding);
		String getInitialEncoding();
	}
}

/*
 * Edit text that keeps its own list of text watchers next to the ones attached to the base widget,
 * so all of them can be detached and reattached as a group. While watchers are disabled, newly
 * added ones are only recorded, and they get attached on the next enable.
 */
package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.dalnevia.office.powerpoint.ui.ContextMenuEditText;

import java.util.ArrayList;

public class OutlineEditText extends ContextMenuEditText
{
	boolean listenersEnabled = true;
	private ArrayList<TextWatcher> watchers;

	/**
	 * The list is created on first use and keeps every watcher, whether or not it is currently
	 * attached.
	 */
	private ArrayList<TextWatcher> getListeners()
	{
		if (watchers == null)
		{
			watchers = new ArrayList<TextWatcher>();
		}
		
		return watchers;
	}
	
	@Override
	public final void addTextWatcher(TextWatcher watcher)
	{
		if (listenersEnabled)
		{
			super.addTextWatcher(watcher);
		}
		getListeners().add(watcher);
	}

	@Override
	public final void removeTextWatcher(TextWatcher watcher)
	{
		super.removeTextWatcher(watcher);
		getListeners().remove(watcher);
	}	

	// Attaches or detaches all registered watchers without forgetting them
	public final void setListenersEnabled(boolean v)
	{
		// Returning early stops an enable from attaching the same watchers a second time.
		if (listenersEnabled == v)
		{
			return;
		}
		for (TextWatcher w : getListeners())
		{
			if (v)
			{
				super.addTextWatcher(w);
			}
			else
			{
				super.removeTextWatcher(w);
			}
		}
		
		listenersEnabled = v;
	}	
	
	public OutlineEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public OutlineEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public OutlineEditText(Context context)
	{
		super(context);
	}
}

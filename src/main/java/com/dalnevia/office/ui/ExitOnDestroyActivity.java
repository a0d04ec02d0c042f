package com.dalnevia.office.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.fenlerel.AppExitHandler;
import com.fenlerel.KeyShortcuts;
import com.dalnevia.office.exceptions.ExceptionHandledActivity;
import com.dalnevia.office.util.DialogUtils;

/**
 * Counts live instances of all subclasses together; destroying the last one triggers the
 * application exit handler.
 */
public abstract class ExitOnDestroyActivity extends ExceptionHandledActivity
{
	protected static int activeCount;
	private boolean menuKeyDown;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The count is static and shared, so it is changed under the class lock.
		synchronized (ExitOnDestroyActivity.class)
		{
			activeCount++;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		synchronized (ExitOnDestroyActivity.class)
		{
			// Uses <= so a count that drops below zero still triggers the exit handler.
			if (--activeCount <= 0)
			{
				AppExitHandler.onAllActivitiesDestroyed();
			}
		}

		if (isLowMemory())
		{
			DialogUtils.handleLowMemory();
		}
	}

	private boolean isLowMemory()
	{
		// Any failure while checking counts as not low.
		try
		{
			if (!shouldCheckLowMemory())
				return false;
			Runtime runtime = Runtime.getRuntime();
			long total = runtime.totalMemory();
			// Headroom is the maximum heap minus the heap in use (reserved minus its free part). E.g. max 64,000,000,
			// total 61,000,000 and free 0 leave 3,000,000, under the 4,000,000 limit.
			long freeMem = runtime.maxMemory() - (total - runtime.freeMemory());
			if (freeMem < 0)
				freeMem = 0;
			return (freeMem < 4000000);
		}
		catch (Throwable ignored)
		{
		}

		return false;
	}

	/**
	 * Off by default; subclasses opt in to the low-memory check.
	 */
	protected boolean shouldCheckLowMemory()
	{
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		boolean returnVal = super.dispatchKeyEvent(e);

		// A long press of the menu key is tracked so that its release closes the options menu
		if ((e.getKeyCode() == KeyEvent.KEYCODE_MENU || KeyShortcuts.matches(e, e.getKeyCode(), KeyShortcuts.MENU)) && e.getAction() == KeyEvent.ACTION_DOWN && (e.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0)
		{
			menuKeyDown = true;
		}
		else if (menuKeyDown && (e.getKeyCode() == KeyEvent.KEYCODE_MENU || KeyShortcuts.matches(e, e.getKeyCode(), KeyShortcuts.MENU)) && e.getAction() == KeyEvent.ACTION_UP)
		{
			menuKeyDown = false;
			closeOptionsMenu();
		}

		return returnVal;
	}
}

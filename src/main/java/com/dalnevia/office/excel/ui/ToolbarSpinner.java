/*
 * Lets code change a spinner's selection without the registered listener hearing about it.
 * setOnItemSelectedListener keeps its own copy of the listener. setSelectionByCode detaches the
 * listener, changes the selection, then posts a task that re-attaches the copy 100 ms later
 * through the view's message queue.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Wrapping spinner that allows to set spinner selection by code without
 * triggering the listener.
 */
public class ToolbarSpinner extends Spinner {

	/**
	 * Copy of the latest listener set from outside, so it can be re-attached after being detached.
	 */
	protected OnItemSelectedListener userListener = null;

	protected final class RestoreListenerTask implements Runnable {

		@Override
		public final void run() {
			restoreListener();
		}
	}

	/**
	 * One shared instance, so removeCallbacks can cancel a restore that is still pending.
	 */
	private RestoreListenerTask restoreTask = new RestoreListenerTask();

	public ToolbarSpinner(Context context) {
		super(context);
	}

	public ToolbarSpinner(Context context, int mode) {
		super(context, mode);
	}

	public ToolbarSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToolbarSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ToolbarSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		userListener = listener;
		super.setOnItemSelectedListener(listener);
	}

	/**
	 * Sets the selection by code without notifying the listener; the listener
	 * is restored shortly afterwards.
	 */
	public void setSelectionByCode(int position) {
		try {
			// Calls super directly, so userListener keeps the listener.
			super.setOnItemSelectedListener(null);
			setSelection(position, false);

			// Repeated calls cancel the earlier restore, so the listener comes back only 100 ms
			// after the last call.
			removeCallbacks(restoreTask);
			postDelayed(restoreTask, 100);
		} catch (Throwable ex) {
			// If anything fails, the listener is re-attached at once.
			restoreListener();
		}
	}

	public final void restoreListener() {
		try {
			super.setOnItemSelectedListener(userListener);
		} catch (Throwable ex) {
			// ignore
		}
	}
}

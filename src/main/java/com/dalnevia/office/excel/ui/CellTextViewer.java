package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The formula bar of a tablet: it shows the active cell's text; lifting a touch on it runs the
 * action set for it (editing starts in the bar).
 */
public class CellTextViewer extends CellEditText {

	private Runnable onTouchUp;

	public CellTextViewer(Context context) {
		super(context);
	}

	public CellTextViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchUpRunnable(Runnable runnable) {
		onTouchUp = runnable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && onTouchUp != null) {
			onTouchUp.run();
		}
		return handled;
	}
}

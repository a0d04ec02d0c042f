package com.dalnevia.office.common;

import android.view.View;

/**
 * Sizes of the screen a view shows on.
 */
public final class ViewMetrics {

	private ViewMetrics() {
	}

	/** Pixels per dp of the view's screen. */
	public static float getDensity(View view) {
		return view.getResources().getDisplayMetrics().density;
	}
}

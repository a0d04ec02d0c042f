package com.dalnevia.office.ui.bars.bottom;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The bar under the grid: the sheet tabs' container and the ad's, held weakly (the bar does not
 * keep the views).
 */
public final class BottomBarController {

	public WeakReference<View> tabsContainer;
	public WeakReference<? extends View> adContainer;

	/** The bar's height now (0 when it is gone). */
	public int getHeight() {
		View tabs = tabsContainer != null ? tabsContainer.get() : null;
		return tabs != null && tabs.getVisibility() == View.VISIBLE ? tabs.getHeight() : 0;
	}
}

/*
 * Redraws the toolbar with its helper's current menu and state, refreshes the menu state, then
 * plays the toolbar's animation only when animationId is nonzero.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;


final class SpinnerUpdateRunnable implements Runnable {

	final SpinnerMSTwoRowsToolbar toolbar;

	SpinnerUpdateRunnable(SpinnerMSTwoRowsToolbar toolbar) {
		this.toolbar = toolbar;
	}

	@Override
	public final void run() {
		final ToolbarMenu menu = toolbar.getTwoRowMenuHelper().menu;
		toolbar.showMenu(menu, toolbar.getTwoRowMenuHelper().state);
		toolbar.updateMenuState();
		if (toolbar.animationId != 0) {
			Animation animation = AnimationUtils.loadAnimation(toolbar.getContext(), toolbar.animationId);
			toolbar.startAnimation(animation);
		}
	}
}

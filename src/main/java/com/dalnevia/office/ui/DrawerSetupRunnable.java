/*
 * Deferred drawer setup for a LoginFragment: when run, it builds the drawer from the stored
 * context and toolbar listener, detaches the right panel, and then calls the drawer-ready hook, in
 * that order.
 */
package com.dalnevia.office.ui;

import android.content.Context;

import com.dalnevia.android.ui.tworowsmenu.TwoRowsToolbar;

final class DrawerSetupRunnable implements Runnable {
	final LoginFragment fragment;
	final Context context;
	final TwoRowsToolbar.Listener listener;

	DrawerSetupRunnable(LoginFragment fragment,
			Context context, TwoRowsToolbar.Listener listener) {
		this.fragment = fragment;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public final void run() {
		LoginFragment.initDrawer(fragment, context, listener);
		fragment.hideRightPanel();
		LoginFragment.onDrawerReady();
	}
}

/*
 * Runs the given Runnable on every click, whichever button was pressed and whatever dialog sent
 * it.
 */
package com.dalnevia.office.pdf;

import android.content.DialogInterface;

final class ShowDetailsClickListener implements DialogInterface.OnClickListener {
	final Runnable runnable;

	ShowDetailsClickListener(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		runnable.run();
	}
}

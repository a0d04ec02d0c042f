package com.dalnevia.office.pdf;

import android.content.DialogInterface;

final class PdfDocumentController$15 implements DialogInterface.OnClickListener {
	final Runnable runnable;

	PdfDocumentController$15(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * Runs the action for any button; which is ignored.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		runnable.run();
	}
}

package com.dalnevia.office.excel.export;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.File;

/**
 * Writes the viewer's workbook to a file in the background (the save or save as of the host):
 * the type comes from the extension; when it is written, the viewer's save ends (successfully or
 * with the error shown) on the UI thread.
 */
public final class SheetExporter {

	private SheetExporter() {
	}

	public static void export(final ExcelViewer viewer, final File file, final String extension, final String password) {
		new Thread("excel-save") {
			@Override
			public void run() {
				Throwable error = null;
				try {
					viewer.exportToFile(file, extension, password != null ? password : viewer.password);
				} catch (Throwable t) {
					error = t;
				}
				final Throwable failure = error;
				viewer.runOnUi(new Runnable() {
					@Override
					public void run() {
						viewer.onExportDone(failure == null);
						if (failure != null) {
							ErrorReporter.report(viewer.activity, failure, null);
						}
						viewer.onSaveFinished(failure == null, false);
					}
				});
			}
		}.start();
	}
}

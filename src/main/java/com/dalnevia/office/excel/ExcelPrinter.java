package com.dalnevia.office.excel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.dalnevia.office.excel.pdfExport.PdfExportDialog;
import com.dalnevia.office.excel.tableView.SheetGridIndex;
import com.dalnevia.office.ui.DocumentInfo;

/**
 * Prints the workbook through the system's print framework: the print job's document is the PDF
 * the viewer exports into the stream the framework gives (ExcelViewer.PdfExportListener), every
 * sheet, all pages. With a page grid (the print action mode), the viewer is told when the job
 * starts and ends, so the table hides the page breaks meanwhile and lets the grid go after.
 */
@TargetApi(19)
public final class ExcelPrinter {
	private static ExcelPrinter instance;

	private ExcelPrinter() {
	}

	public static synchronized ExcelPrinter getInstance() {
		if (instance == null)
			instance = new ExcelPrinter();
		return instance;
	}

	/**
	 * Starts a print job named after the document. zoomPercent is the viewer's zoom: the pages are
	 * drawn at 100 % whatever it is.
	 */
	public void print(ExcelViewer viewer, DocumentInfo info, int zoomPercent, SheetGridIndex gridIndex) {
		Activity activity = viewer.getActivity();
		if (activity == null || viewer.workbook == null)
			return;
		PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
		if (manager == null)
			return;
		String name = info != null && info._name != null ? info._name : activity.getString(R.string.untitled_file_name);
		manager.print(name, new Adapter(name, viewer.new PdfExportListener(), gridIndex != null), null);
	}

	private static final class Adapter extends PrintDocumentAdapter {
		private final String name;
		private final PdfExportDialog.Listener listener;
		private final boolean withGrid;

		Adapter(String name, PdfExportDialog.Listener listener, boolean withGrid) {
			this.name = name;
			this.listener = listener;
			this.withGrid = withGrid;
		}

		@Override
		public void onStart() {
			if (withGrid)
				listener.onExportStarted();
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
				LayoutResultCallback callback, Bundle extras) {
			if (cancellationSignal.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(name)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
					.build();
			callback.onLayoutFinished(info, false);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
				final WriteResultCallback callback) {
			final ParcelFileDescriptor.AutoCloseOutputStream stream = new ParcelFileDescriptor.AutoCloseOutputStream(destination);
			final boolean[] cancelled = new boolean[1];
			cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
				@Override
				public void onCancel() {
					cancelled[0] = true;
					listener.onCancel();
					callback.onWriteCancelled();
				}
			});
			listener.onExport(stream, null, new PdfExportDialog.Callback() {
				@Override
				public void onFinished(boolean failed) {
					try {
						stream.close();
					} catch (Throwable ignored) {
					}
					if (cancelled[0])
						return;
					if (failed)
						callback.onWriteFailed(null);
					else
						callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				}
			});
		}

		@Override
		public void onFinish() {
			if (withGrid)
				listener.onExportEnded();
		}
	}
}

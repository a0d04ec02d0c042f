package com.dalnevia.office.excel.pdfExport;

import android.os.ParcelFileDescriptor;

/**
 * The PDF export of chosen sheets into a stream (print): the viewer's side of it.
 */
public final class PdfExportDialog {
    private PdfExportDialog() {
    }

    /** The viewer: writes the sheets into the stream and tells callback when done. */
    public interface Listener {
        void onExport(ParcelFileDescriptor.AutoCloseOutputStream stream, PdfSheetRange[] sheets, Callback callback);

        void onCancel();

        void onExportStarted();

        void onExportEnded();
    }

    public interface Callback {
        /** failed: the export did not complete. */
        void onFinished(boolean failed);
    }
}

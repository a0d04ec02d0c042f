/*
 * Runs in two stages joined by the loader field. startExportImpl picks a loader by file extension
 * and starts it. The loader reports back through loaded or failed, and each ignores the call once
 * loader is null. loaded then starts a PdfExportTask that writes the workbook. Loading progress
 * fills the first third of the bar and writing fills the rest.
 */
package com.dalnevia.office.excel.pdfExport;

import android.content.Context;
import android.os.Looper;

import com.dalnevia.office.excel.ExcelSettings;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.csv.CsvWorkbookLoader;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.ods.OdsLoader;
import com.dalnevia.office.excel.xlsx.XlsxLoader;
import com.dalnevia.office.pdfExport.DocumentWriter;
import com.dalnevia.office.pdfExport.PdfExportService;
import com.dalnevia.office.pdfExport.PdfExportTask;
import com.dalnevia.office.pdfExport.PdfWriter;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Convert to PDF of a spreadsheet: loads the workbook with the loader of its format (the first
 * third of the progress), then writes it with ExcelViewer.writePdf, with no viewer, through
 * NativePdfWriter from API 19 (as the editor's own export), else PdfWriter.
 */
public class ExcelPdfExportService extends PdfExportService implements WorkbookLoader.LoadListener {
    private WorkbookLoader loader;
    private PdfExportTask task;

    @Override
    protected void startExportImpl() {
        try {
            String path = _inputFileUri.getPath();
            // The name is lowercased with the root locale, so "Book.XLSX" still matches. A null
            // path gives an empty name that falls to the last branch, where new File(null) throws
            // a NullPointerException that the catch reports.
            String name = path != null ? path.toLowerCase(Locale.ROOT) : "";
            if (name.endsWith(".xlsx") || name.endsWith(".xlsm") || name.endsWith(".xltx"))
                loader = new XlsxLoader(_inputFileUri, this, _tempFilesPackage);
            else if (name.endsWith(".ods") || name.endsWith(".ots"))
                loader = new OdsLoader(_inputFileUri, this, _tempFilesPackage, null, null, null);
            else if (name.endsWith(".csv") || name.endsWith(".txt")) {
                // the user is asked how the file is read (the screen's CsvSettingsDialog) first
                _binder.showCsvSettingsDialog(new ExcelSettings.CsvSettings() {
                    @Override
                    public synchronized void answer(String encoding) {
                        super.answer(encoding);
                        loader = new CsvWorkbookLoader(_inputFileUri, ExcelPdfExportService.this, ExcelPdfExportService.this, _tempFilesPackage);
                        loader.start();
                    }
                });
                // The CSV loader is made and started only in the dialog's answer, so this return
                // skips the start below.
                return;
            } else
                loader = new WorkbookLoader(new RandomAccessFile(new File(_inputFileUri.getPath()), "r"), null, this, _tempFilesPackage);
            loader.start();
        } catch (Throwable e) {
            // Any failure while choosing, opening or starting a loader ends the export as
            // cancelled, with that error.
            notifyListenerExportCancel(e);
        }
    }

    @Override
    protected void cancelExport() {
        // Clearing loader makes any later loaded or failed call from it return at once.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        if (task != null) {
            task.detach();
            task = null;
        }
        super.cancelExport();
    }

    @Override
    public void loaded(final HSSFWorkbook workbook, boolean flag) {
        // A null loader means the export was cancelled or a result already came, so this late
        // result is dropped.
        if (loader == null)
            return;
        loader = null;
        final Context context = this;
        task = new PdfExportTask(_outputFileUri, this) {
            {
                useNativeWriter = true;
            }

            @Override
            protected void writeDocument(DocumentWriter document) {
                // the table view the pages are drawn with makes handlers (its gesture detector)
                if (Looper.myLooper() == null)
                    Looper.prepare();
                PdfWriter writer = (PdfWriter) document;
                // The one-element array lets the anonymous tracker pass its error out, because a
                // captured local must be effectively final.
                final Throwable[] error = new Throwable[1];
                ExcelViewer.writePdf(context, new PdfExporter.ProgressTracker() {
                    @Override
                    public void onProgress(int progress) {
                        // Writing progress 0..100 maps to 33..99: 50 gives 33 + 100 / 3 = 66.
                        reportProgress(33 + progress * 2 / 3);
                    }

                    @Override
                    public void onError(Throwable e) {
                        error[0] = e;
                    }
                }, null, null, workbook, writer, new FontAwarePdfCanvas(context, writer), null);
                // Rethrowing makes the task fail instead of ending a document that is only partly
                // written.
                if (error[0] != null)
                    throw new RuntimeException(error[0]);
                writer.endDocument();
            }
        };
        task.start2();
    }

    @Override
    public void failed(Throwable error) {
        if (loader == null)
            return;
        loader = null;
        notifyListenerExportCancel(error);
    }

    @Override
    public void setExcelProgress(int progress) {
        // Loading progress 0..100 maps to 0..33: 50 gives 16.
        onPdfExportProgress(progress / 3);
    }
}

package com.dalnevia.office.excel.pdfExport;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.SheetGridIndex;
import com.dalnevia.office.pdfExport.NativePdfWriter;
import com.dalnevia.office.pdfExport.PdfWriter;
import com.fenlerel.threads.BackgroundThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

/**
 * Exports the viewer's workbook as PDF on a thread of its own (ExcelViewer.writePdf, on the
 * viewer's page grid when one shows), into a file (uri) or a stream (the chosen sheets, for
 * printing), and tells its listener the progress and the result on the main thread. Setting
 * cancelled stops it at the next page.
 */
public class PdfExporter implements Runnable {

    /** Told of an export into a file. */
    public interface Listener {
        void onProgress(int progress);

        void onFinished(boolean failure, String filePath);

        Activity getActivity();

        boolean canCancel();
    }

    /** Told of an export into a stream. */
    public interface ProgressListener {
        void onExportFinished(boolean failed);

        Activity getHostActivity();
    }

    /** Hears ExcelViewer.writePdf: its progress (0..100) and the error that stopped it. */
    public interface ProgressTracker {
        void onProgress(int progress);

        void onError(Throwable error);
    }

    public volatile boolean cancelled;
    public boolean started;

    private final ExcelViewer viewer;
    private final Uri uri;
    private final OutputStream stream;
    private final Listener listener;
    private final ProgressListener progressListener;
    private final PdfSheetRange[] sheets;
    /** The viewer's page grid when the export was asked for (its action mode), or null. */
    private final SheetGridIndex gridIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Throwable error;

    public PdfExporter(ExcelViewer viewer, Uri uri, Listener listener) {
        this.viewer = viewer;
        this.uri = uri;
        this.stream = null;
        this.listener = listener;
        this.progressListener = null;
        this.sheets = null;
        this.gridIndex = viewer.tableState;
    }

    public PdfExporter(ExcelViewer viewer, OutputStream stream, ProgressListener progressListener, PdfSheetRange[] sheets) {
        this.viewer = viewer;
        this.uri = null;
        this.stream = stream;
        this.listener = null;
        this.progressListener = progressListener;
        this.sheets = sheets;
        this.gridIndex = viewer.tableState;
    }

    public void start() {
        if (started)
            return;
        new BackgroundThread(this).start();
        started = true;
    }

    @Override
    public void run() {
        Activity activity = listener != null ? listener.getActivity() : progressListener.getHostActivity();
        Context context = activity != null ? activity : viewer.getContext();
        PdfWriter writer = null;
        // the table view the pages are drawn with makes handlers (its gesture detector)
        if (Looper.myLooper() == null)
            Looper.prepare();
        try {
            OutputStream out = stream != null ? stream : openOutput(context);
            writer = Build.VERSION.SDK_INT >= 19 ? new NativePdfWriter(out) : new PdfWriter(out);
            FontAwarePdfCanvas canvas = new FontAwarePdfCanvas(context, writer);
            ExcelViewer.writePdf(context, new ProgressTracker() {
                @Override
                public void onProgress(final int progress) {
                    if (cancelled)
                        throw new CancellationException();
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable e) {
                    error = e;
                }
            }, gridIndex, viewer, viewer.workbook, writer, canvas, options());
            if (error == null && !cancelled)
                writer.endDocument();
        } catch (Throwable e) {
            error = e;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable e) {
                    if (error == null)
                        error = e;
                }
            }
        }
        final boolean failed = error != null || cancelled;
        if (failed && uri != null && "file".equals(uri.getScheme()))
            new File(uri.getPath()).delete();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onFinished(failed, uri != null ? uri.getPath() : null);
                else
                    progressListener.onExportFinished(failed);
            }
        });
    }

    private OutputStream openOutput(Context context) throws IOException {
        if ("file".equals(uri.getScheme()))
            return new FileOutputStream(uri.getPath());
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        if (out == null)
            throw new IOException("no output for " + uri);
        return out;
    }

    /** The chosen sheets by name; null (every sheet) for an export into a file. */
    private ExportOption[] options() {
        if (sheets == null)
            return null;
        ExportOption[] options = new ExportOption[sheets.length];
        for (int i = 0; i < sheets.length; i++)
            options[i] = new ExportOption(viewer.workbook.c(sheets[i].sheetIndex), sheets[i]);
        return options;
    }
}

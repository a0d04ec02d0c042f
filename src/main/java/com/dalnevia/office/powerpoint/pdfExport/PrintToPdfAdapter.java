/*
 * Connects the Android print framework to the PDF export. onLayout always reports the same
 * document info and page count. Each onWrite wraps its page ranges, result callback and output
 * stream in a WriteSession, records it in activeSessions, and asks the PrintHost to start an
 * export with this adapter as listener and the session as page source. Results return through
 * onPdfExportFinished. A single write can be cancelled through its CancellationSignal, and all
 * writes through onCancel or onFinish. Whichever path removes a session from activeSessions is the
 * one that reports its outcome.
 */
package com.dalnevia.office.powerpoint.pdfExport;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.pdfExport.EmbeddedFont;
import com.dalnevia.office.pdfExport.PdfExportListener;
import com.dalnevia.office.pdfExport.PdfExportTask;
import com.dalnevia.office.powerPointLib.R;

import java.util.ArrayList;
import java.util.Collection;

@TargetApi(19)
public final class PrintToPdfAdapter extends PrintDocumentAdapter implements CancellationSignal.OnCancelListener, PdfExportListener
{
    /**
     * One session per onWrite call. As a PageSource it exposes each requested range: the index is
     * the range start, the offset is the inclusive range end, and a range equal to ALL_PAGES
     * counts as the whole document.
     */
    final class WriteSession
        implements CancellationSignal.OnCancelListener, PdfExportTask.PageSource
    {

        final void closeStream()
        {
            // Close errors are ignored, and the field is cleared so that repeated calls do
            // nothing.
            if(outputStream == null)
                return;
            try
            {
                outputStream.close();
            }
            catch(Throwable throwable) { }
            outputStream = null;
        }

        public final int getPageCount()
        {
            return pageRanges.length;
        }

        public final int getPageIndex(int i)
        {
            return pageRanges[i].getStart();
        }

        public final int getPageOffset(int i)
        {
            return pageRanges[i].getEnd();
        }

        public final boolean isPageVisible(int i)
        {
            return PageRange.ALL_PAGES.equals(pageRanges[i]);
        }

        public final void onCancel()
        {
            (new StringBuilder()).append("canceling: ").append(pageRanges[0].toString());
            closeStream();
            // If the export already finished, or a global cancel already removed this session, it
            // is not reported a second time.
            synchronized(activeSessions)
            {
                if(!activeSessions.remove(this))
                    return;
            }
            if(resultCallback != null)
                resultCallback.onWriteCancelled();
        }

        /**
         * Set only after the result callback has run.
         */
        public boolean finished;
        public PrintDocumentAdapter.WriteResultCallback resultCallback;
        public PageRange pageRanges[];
        /**
         * The same stream is given to the host's export, so closing it here also ends that
         * export's output.
         */
        public ParcelFileDescriptor.AutoCloseOutputStream outputStream;
    }

    public static interface PrintHost
    {

        public abstract void finishExport();

        public abstract void postToUiThread(Runnable runnable);

        public abstract void startExport(ParcelFileDescriptor.AutoCloseOutputStream outputStream, PdfExportListener listener, PdfExportTask.PageSource pageSource);
    }


    public PrintToPdfAdapter(String name, int pages, PrintHost printHost)
    {
        // The list also serves as the lock for every session add and remove.
        activeSessions = new ArrayList<>();
        documentName = name;
        pageCount = pages;
        host = printHost;
        infoBuilder = new PrintDocumentInfo.Builder(documentName);
        // 0 is PrintDocumentInfo.CONTENT_TYPE_DOCUMENT.
        infoBuilder.setContentType(0);
        infoBuilder.setPageCount(pageCount);
    }

    public final void onCancel()
    {
        synchronized(activeSessions)
        {
            // Reports every tracked session as cancelled while holding the lock, then clears the
            // list so the per-session paths find nothing left to report.
            for(WriteSession writesession : activeSessions)
            {
                writesession.closeStream();
                if(writesession.resultCallback != null)
                    writesession.resultCallback.onWriteCancelled();
            }
            activeSessions.clear();
        }
        // The host is told to finish even when no session was active.
        host.finishExport();
    }

    public final void onFinish()
    {
        super.onFinish();
        // Writes still open when the print job finishes are cancelled through the global path.
        if(!activeSessions.isEmpty())
            onCancel();
    }

    public final void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback layoutResultCallback, Bundle extras)
    {
        // Print attributes are ignored and false is passed for the changed flag, since the content
        // never depends on the layout.
        layoutResultCallback.onLayoutFinished(infoBuilder.build(), false);
    }

    public final void onPdfExportFinished(boolean failed, Object session, Throwable throwable, String message)
    {
        // The cast requires the export to pass back, as its tag, the WriteSession it was started
        // with.
        WriteSession writesession = (WriteSession)session;
        writesession.closeStream();
        synchronized(activeSessions)
        {
            // A session that is no longer tracked was already cancelled and must not report again.
            if(!activeSessions.remove(writesession))
                return;
        }
        if(failed)
        {
            // Font-embedding refusals get a readable message that names the font when it is known;
            // any other failure is reported with an empty message.
            if(throwable instanceof EmbeddedFont.FontEmbeddingNotAllowedException)
            {
                String fontName = ((EmbeddedFont.FontEmbeddingNotAllowedException)throwable)._fontName;
                if(fontName == null)
                    writesession.resultCallback.onWriteFailed(AppContext.get().getString(R.string.printtopdf_toast_failed_embedding_font_unknown_name));
                else
                    writesession.resultCallback.onWriteFailed(AppContext.get().getString(R.string.printtopdf_toast_failed_embedding_font_font_name, new Object[] {
                        fontName
                    }));
            } else
            {
                writesession.resultCallback.onWriteFailed("");
            }
        } else
        {
            // On success, the requested ranges are reported as written without change.
            writesession.resultCallback.onWriteFinished(writesession.pageRanges);
        }
        (new StringBuilder()).append("finishing: ").append(writesession.toString()).append(" failure: ").append(failed);
        writesession.finished = true;
        synchronized(activeSessions)
        {
            activeSessions.remove(writesession);
        }
    }

    public final void onPdfExportProgress(int i)
    {
    }

    public final void onWrite(PageRange pageRanges[], ParcelFileDescriptor descriptor, CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback writeResultCallback)
    {
        WriteSession writesession = new WriteSession();
        writesession.resultCallback = writeResultCallback;
        writesession.finished = false;
        writesession.pageRanges = pageRanges;
        // The session itself handles a cancel for this single write.
        cancellationSignal.setOnCancelListener(writesession);
        writesession.outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
        synchronized(activeSessions)
        {
            activeSessions.add(writesession);
        }
        // The adapter listens for the result and the session selects the pages.
        host.startExport(writesession.outputStream, this, writesession);
        (new StringBuilder()).append("starting: ").append(writesession.pageRanges[0].toString());
    }

    public final void runOnUiThread(Runnable runnable)
    {
        host.postToUiThread(runnable);
    }

    private Collection<WriteSession> activeSessions;
    private String documentName;
    private PrintDocumentInfo.Builder infoBuilder;
    private PrintHost host;
    private int pageCount;
}

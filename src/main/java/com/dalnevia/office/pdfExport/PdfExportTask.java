/*
 * Base for exporters that render a document into a temporary PDF on a worker thread and deliver
 * it. start2 runs run() once on a TaskThread, and run picks a writer by flags and API level. The
 * subclass's writeDocument fills that writer, then the PDF is copied to an output stream or local
 * file, or uploaded to a remote URI. Each path in run that delivers a result goes through finish,
 * which deletes the temp file and posts onPdfExportFinished to the listener's UI thread unless
 * detach cleared the listener.
 */
package com.dalnevia.office.pdfExport;

import android.net.Uri;
import android.os.Build;

import com.fenlerel.CacheFiles;
import com.fenlerel.android.AppContext;
import com.fenlerel.tasks.TaskThread;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.safpermrequest.SafFileUtils;
import com.dalnevia.office.DocumentRecoveryManager;
import com.dalnevia.office.ExportResultListener;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.office.ui.DocumentInfo;
import com.dalnevia.provider.EntryUriProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class PdfExportTask implements ExportResultListener, Runnable {
  /**
   * Page layout supplied with the stream constructor; passed back to the listener in
   * onPdfExportFinished.
   */
  public interface PageSource {
    public int getPageCount();
    public int getPageOffset(int index);
    public int getPageIndex(int pageId);
    public boolean isPageVisible(int pageId);
  }
  private File tempPdfFile;
  private boolean started;
  protected File targetFile;
  /**
   * Volatile because detach may clear it from another thread while the worker reads it.
   */
  protected volatile PdfExportListener listener;
  protected boolean useKitKatWriter;
  /** From API 19 the pages go through NativePdfWriter (a PdfWriter whose pages the system draws). */
  protected boolean useNativeWriter;
  protected PageSource pageSource;
  private Uri sourceUri;
  private OutputStream outputStream;

  public PdfExportTask(Uri uri, PdfExportListener listener)
  {
    started = false;
    useKitKatWriter = false;
    outputStream = null;
    sourceUri = uri;
    // Target file is taken from the URI path; for remote URIs it is used only for the recent-file
    // name.
    targetFile = new File(uri.getPath());
    assert listener != null;
    this.listener = listener;
  }

  public PdfExportTask(OutputStream os, PdfExportListener listener, PageSource pageSource)
  {
    started = false;
    useKitKatWriter = false;
    outputStream = os;
    sourceUri = null;
    targetFile = null;
    assert listener != null;
    this.listener = listener;

    this.pageSource = pageSource;
  }

  /**
   * The started flag keeps a second call from launching another thread.
   */
  public final void start2()
  {
    if(!started)
    {
      TaskThread threadExecutor = new TaskThread(this);
      threadExecutor.start();
      started = true;
    }
  }

  abstract protected void writeDocument(DocumentWriter pdfWriter);

  protected final void reportProgress(final int progress)
  {
    // The listener is read again inside the runnable, so a detach between posting and running
    // drops the update.
    final PdfExportListener currentListener = listener;
    if(currentListener != null)
      currentListener.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final PdfExportListener pdfExportListener = listener;
          if(pdfExportListener != null)
            pdfExportListener.onPdfExportProgress(progress);
        }
      });
  }

  public final void detach() {
    listener = null;
  }

  @Override
  public void run() {
    // Becomes false only once the PDF has been copied to its destination.
    boolean mustDeleteAfterFinish = true;
    DocumentWriter document = null;
    Throwable failure = null;
    try {
      tempPdfFile = CacheFiles.createTempFile("content" , ".pdf");

      // The KitKat and native writers are used only on API 19 and above; everything else goes
      // through PdfWriter.
      if(useKitKatWriter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        document = new KitKatPdfDocument(tempPdfFile);
      } else if(useNativeWriter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        document = new NativePdfWriter(new FileOutputStream(tempPdfFile));
      } else {
        document = new PdfWriter(tempPdfFile);
      }

      writeDocument(document);
    } catch(Throwable ex) {
      ex.printStackTrace();
      failure = ex;
      if(document != null) {
        document.close();
        final PdfExportListener currentListener = listener;
      }
      finish(mustDeleteAfterFinish, failure, null);
      return;
    }
    document.close();

    // With the listener detached, nothing is delivered; finish still deletes the temp file.
    if(listener != null) {
      if(sourceUri == null) {
        // No target uri: the result is copied to the given output stream
        FileInputStream stream = null;
        try {
          stream = new FileInputStream(tempPdfFile);
          // The caller's stream is written but not closed here.
          StreamUtils2.copy(stream, outputStream);
          mustDeleteAfterFinish = false;
        } catch (IOException ex) {
          ex.printStackTrace();
        } finally {
          StreamUtils2.closeQuietly(stream);
        }
        finish(mustDeleteAfterFinish, null, null);
        return;
      }
      // Local targets receive a copy of the temp file and a file-changed notification.
      if (sourceUri.getScheme().equals("file")) {
        try {
          SafFileUtils.copyFile(tempPdfFile, targetFile);
          FileEntryFactory.notifyFileChanged(targetFile);
          mustDeleteAfterFinish = false;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
        finish((mustDeleteAfterFinish), null, null);
      } else {
        if (sourceUri != null) {
          try {
            // Refuses to overwrite a URI that has a recovery temp path.
            if (DocumentRecoveryManager.hasTempPathFor(sourceUri))
              throw new IOException(AppContext.get().getString(R.string.file_already_open_error));
            final FileListEntry tempEntry = new FileListEntry(tempPdfFile);
            Uri uri = sourceUri;
            String name = null;
            String user = sourceUri.toString();
            int p = user.lastIndexOf('/');
            if (p > 0 && p < user.length() - 1) {
              name = user.substring(p + 1);
              String basePath = user.substring(0, p + 1);
              name = Uri.decode(name);
              uri = Uri.parse(basePath);
            }

            name = name != null ? name : tempPdfFile.getName();
            IListEntry target = FileEntryFactory.uploadFile(uri, name, new FileInputStream(tempPdfFile), null, tempEntry, null);
            if (target != null) {
              Uri targetUri = target.getUri();
              targetUri = EntryUriProvider.toContentUri(targetUri);
              onSaved(targetUri, null);
            } else {
              // A null upload result is reported as an error without a cause.
              onError(null);
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            finish(true, ex, null);
          }
        }
      }
      return;
    }
    finish(false, null, null);
  }

  @Override
  public final void onSaved(Uri uri, String msg) {
    if(targetFile == null) return;
    Uri localFileUri = Uri.fromFile(targetFile);
    final DocumentInfo documentInfo = new DocumentInfo(localFileUri);
    // Records the recent file under the local target's name with the uploaded URI.
    RecentFilesClient.addRecentFile(documentInfo._name + documentInfo._extension, uri.toString());
    long mStartTime = System.currentTimeMillis();
    finish(false, null, uri.toString());
  }

  @Override
  public final void onCanceled() {
    finish(true, null, null);
  }

  @Override
  public final void onSaveStarted() {
  }

  @Override
  public final void onError(Throwable ex) {
    finish(true, ex, null);
  }

  /**
   * The temp file is deleted in every case; mustDelete is only forwarded to the listener as its
   * first flag.
   */
  private void finish(final boolean mustDelete, final Throwable error, final String resultInfo) {
    if(tempPdfFile != null) {
      tempPdfFile.delete();
      tempPdfFile = null;
    }

    final PdfExportListener currentListener = listener;
    if(currentListener != null)
      currentListener.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final PdfExportListener listenerTmp = listener;
          if(listenerTmp != null) {
            listenerTmp.onPdfExportFinished(mustDelete, pageSource, error, resultInfo);
          }
        }
      });
  }
}

/*
 * Runs a PDF export of a document opened by an Intent. A background task works out the file name
 * and extension, picks an exporter service class by that extension, starts it in the foreground
 * and binds to it. Once bound, the controller registers itself as listener and as password, CSV
 * and text-encoding provider, and shows a progress dialog. It then exports a local file at once,
 * or downloads a non-file URI first and exports when the download finishes. cleanup(boolean)
 * unbinds, stops the service and drops every reference including the activity, so an instance
 * serves a single export.
 */
package com.dalnevia.office.pdfExport;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.registration2.FeaturePrompt;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.tasks.ResultTask;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFiles;
import com.fenlerel.util.FileUtils;
import com.dalnevia.libfilemng.DialogCallback;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.DocumentDownloader;
import com.dalnevia.office.EulaIntentFactory;
import com.dalnevia.office.ExportProgressDialog;
import com.dalnevia.office.ExportSession;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.dalnevia.office.encoding.TextEncodingDialog;
import com.dalnevia.office.encoding.TextEncodings;
import com.dalnevia.office.excel.ExcelSettings;
import com.dalnevia.office.exceptions.ErrorDialogs;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.exceptions.UnsupportedFileFormatException;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.ui.DocumentInfo;
import com.dalnevia.office.ui.UiTask;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.EmailUtils;

import java.io.File;
import java.io.IOException;

public final class PdfExportController implements DialogInterface.OnCancelListener, ServiceConnection, ExportProgressDialog.ProgressListener, LoadCallback, ExcelSettings.CsvSettingsProvider, TextEncodings.Provider, IPdfExportManager, TaskListener, PdfExportListener {
    Activity activity;
    /**
     * Set through setActivityRunning; when false, finish callbacks skip all dialog and toast work
     * and cleanup does not unbind.
     */
    private boolean activityRunning;
    /**
     * Set by onRunInBackground; once true, progress is ignored and a finish only updates the
     * service notification.
     */
    private boolean finished;
    /**
     * Directory of the TempFileFactory created for the document; passed to the downloader and to
     * the export service.
     */
    String tempPath;
    /**
     * Output PDF in the app files directory, named documentName + ".pdf"; saveToDirectory may move
     * it elsewhere.
     */
    private File tempFile;
    /**
     * True while a DocumentDownloader is running; it holds back startExport and keeps the progress
     * dialog in its waiting state.
     */
    private boolean loading;
    ExportSession exportSession;
    Intent serviceIntent;
    private DocumentDownloader documentLoader;
    private Uri inputUri;
    private Uri outputUri;
    Intent sourceIntent;
    private boolean exporting;
    private IExportServiceConnection exportService;
    private ExportProgressDialog progressDialog;
    String documentExtension;
    String documentName;

    private PdfExportController(Activity activity) {
        super();
        this.activityRunning = true;
        this.activity = activity;
    }

    /**
     * A null activity yields null instead of a controller.
     */
    public static IPdfExportManager create(Activity activity) {
        return (activity != null) ? new PdfExportController(activity) : null;
    }

    @Override
    public final void exportFile(final Intent intent) {
        // An Intent without data is ignored and isExporting stays false.
        if (intent == null) {
            return;
        }
        if (intent.getData() == null) {
            return;
        }

        // Set before the async lookup so isExporting already reports true while the MIME type is
        // being resolved.
        this.exporting = true;
        this.sourceIntent = intent;

        (new ResultTask() {
            @Override
            protected final Object runInBackground() {
                // Runs off the UI thread; its result is consumed in onPostExecute.
                return HomeBrowserActivity.getOpenedFileInfo(sourceIntent);
            }

            @Override
            protected final void onPostExecute(Object result) {
                HomeBrowserActivity.OpenedFileInfo ofi = (HomeBrowserActivity.OpenedFileInfo) result;
                String documentFilename;
                documentFilename = FileEntryFactory.getFileName(sourceIntent);
                // If the MIME lookup gives an empty extension, the value is just "." and the check
                // below falls back to the file name's compound extension.
                documentExtension = "." + EmailUtils.getExtensionForMimeType(ofi.mimeType);
                if (documentFilename == null) {
                    // Nameless sources become the localized untitled name plus the MIME-derived
                    // extension.
                    documentFilename = AppContext.get().getString(R.string.untitled_file_name) + documentExtension;
                }

                if (documentExtension.equals("."))
                    documentExtension = FileUtils.getExtensionWithCompound(documentFilename);
                documentName = FileUtils.getBaseName(documentFilename);
                final TempFileFactory tempFileFactory = TempFiles.createFor(documentFilename);
                tempPath = tempFileFactory.dir.getPath();
                final DialogCallback dialogCallback = DialogCallback.Locator.find(activity);
                exportSession = new ExportSession(activity, new DocumentInfo(intent), dialogCallback);

                try {
                    // substring(1) drops the leading dot, so ".docx" looks up the module for
                    // "docx".
                    final Class<?> exportFormatCls = ExportModules.getModuleExporterClass(documentExtension != null ? documentExtension.substring(1) : null);
                    if (exportFormatCls == null) {
                        Toast.makeText(activity, AppContext.get().getString(R.string.file_cannot_be_processed_toast), Toast.LENGTH_LONG).show();
                        // Nothing was bound yet, so cleanup runs without unbinding.
                        cleanup(false);
                        return;
                    }
                    serviceIntent = new Intent(activity, exportFormatCls);
                    // The service is started in the foreground, then bound with auto-create; the
                    // flow continues in onServiceConnected.
                    ContextCompat.startForegroundService(activity, serviceIntent);
                    activity.bindService(serviceIntent, PdfExportController.this, Context.BIND_AUTO_CREATE );
                    return;
                } catch (Exception e) {
                    // Any failure here stops a service that may already have been started, then
                    // falls through to the failure toast and a full cleanup.
                    if (serviceIntent != null) {
                        activity.stopService(serviceIntent);
                    }
                }
                showToast(AppContext.get().getString(R.string.exporttopdf_toast_failed));
                cleanup(true);
            }
        }).executeOnExecutor(DialogUtils.EXECUTOR);
    }

    @Override
    public final void onPdfExportProgress(final int progress) {
        // Updates arriving after a move to background, before the dialog exists, or while it is
        // hidden are dropped.
        if (finished || progressDialog == null) {
            return;
        }
        if (!progressDialog.isShowing()) {
            return;
        }
        progressDialog.updateProgress(progress);
    }

    @Override
    public final void onPdfExportFinished(boolean success, final Object containingObj, Throwable error, String resultUri) {
        boolean shouldCleanup = true;
        try {
            // Already in background: only the notification is updated, then cleanup runs in
            // finally.
            if (finished) {
                notifyExportFinished(success);
                return;
            } else if (activity.isFinishing() || !activityRunning) {
                finished = true;
                notifyExportFinished(success);
                return;
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (!success) {
                    // The open intent targets outputUri and is marked as a temporary document.
                    final Intent outputIntent = getOutputIntent(true);
                    if (activity != null && activityRunning) {
                        try {
                            // Unbinding may throw if the service is no longer bound; that is
                            // ignored so stopService and the open still happen.
                            activity.unbindService(this);
                        } catch (Throwable ex) {
                        }
                        activity.stopService(serviceIntent);

                        if (outputIntent != null) {
                            activity.startActivity(outputIntent);
                        }
                    }
                }

                if (success) {
                    // Only an UnsupportedFileFormatException whose message equals the open-docs
                    // feature name shows the feature prompt; other messages of that type show
                    // nothing.
                    if (error instanceof UnsupportedFileFormatException) {
                        final com.dalnevia.office.Feature check = FeaturesCheck.OPEN_DOCS_FORMAT;
                        if (FeaturesCheck.OPEN_DOCS_FORMAT.getFeatureName().equals(error.getMessage())) {
                            final Activity callingActivity = activity;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FeaturePrompt.show(callingActivity, false, check);
                                }
                            });
                        }
                    } else {
                        String errorMessage = null;
                        boolean showHtml = false;
                        // A font-embedding refusal shows a dialog naming the font when known; a
                        // bad password and all other errors show a toast.
                        if (error instanceof EmbeddedFont.FontEmbeddingNotAllowedException) {
                            String fontName = ((EmbeddedFont.FontEmbeddingNotAllowedException) error)._fontName;
                            if (fontName == null) {
                                errorMessage = AppContext.get().getString(R.string.exporttopdf_toast_failed_embedding_font_unknown_name);
                            } else {
                                errorMessage = AppContext.get().getString(R.string.exporttopdf_toast_failed_embedding_font_font_name, fontName);
                            }
                            showHtml = true;
                        } else if (error instanceof PasswordInvalidException) {
                            errorMessage = AppContext.get().getString(R.string.invalid_password);
                        } else {
                            errorMessage = AppContext.get().getString(R.string.exporttopdf_toast_failed);
                        }

                        if (showHtml) {
                            ErrorDialogs.showMessage(activity, errorMessage, null);
                        } else {
                            showToast(errorMessage);
                        }
                    }
                } else {
                    int resid = R.string.exporttopdf_toast_done;
                    String message = AppContext.get().getString(resid);
                    showToast(message);
                }
                // A ready result was unbound above, so it cleans up without unbinding. Failed
                // results, early returns and exceptions keep true, so cleanup unbinds and stops
                // the service.
                shouldCleanup = success;
            }
        } catch (java.lang.Exception e) {
        } finally {
            // Cleanup always runs, and any exception from it or from the branches above is
            // swallowed.
            try {
                cleanup(shouldCleanup);
            } catch (java.lang.Exception e) {
            }
        }
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    /**
     * Moves tempFile into dir under a unique name built from documentName and ".pdf" and repoints
     * outputUri at it; returns false when path is not a directory or the move fails.
     */
    private boolean saveToDirectory(String path) {
        File dir = new File(path);
        File outFile;
        if (dir.isDirectory()) {
            outFile = FileUtils.makeUniqueNamedFile(dir, documentName, ".pdf");
            try {
                FileUtils.moveFile(tempFile, outFile);
                tempFile.delete();
            } catch (Exception e) {
                // moveFile throws its IOException undeclared
                return false;
            }

            outputUri = Uri.fromFile(outFile);
            return true;
        }
        return false;
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // A binder that is not an IExportServiceConnection is ignored, so no export starts.
        if (service instanceof IExportServiceConnection) {
            exportService = (IExportServiceConnection) service;
            exportService.setExportListener(this);
            exportService.setPasswordProvider(this);
            exportService.setCsvSettingsProvider(this);
            exportService.setTextEncodingProvider(this);

            // The dialog is shown before loading is decided; showDialog posts to the UI thread and
            // reads loading when it runs.
            showDialog();
            Uri input = sourceIntent.getData();
            if (input.getScheme() == null)
                input = Uri.parse("file://" + input.toString());

            if ("file".equalsIgnoreCase(input.getScheme())) {
                inputUri = input;
            } else {
                // Non-file sources are downloaded into the temp directory; Finished sets inputUri
                // and starts the export.
                documentLoader = new DocumentDownloader(sourceIntent, TempFiles.get(tempPath), this, null);
                documentLoader.start();
                loading = true;
            }

            final String baseName = documentName;
            tempFile = new File(AppContext.get().getFilesDir(), baseName + ".pdf");
            outputUri = Uri.fromFile(tempFile);

            // Local files export immediately; downloads wait for Finished.
            if (!loading) {
                startExport();
            }
        }
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // A lost service connection is reported as a failure with no error, which shows the
        // generic failed toast and cleans up.
        onPdfExportFinished(true, null, null, null);
    }

    private void startExport() {
        // Does nothing until the service is bound.
        if (exportService == null)
            return;

        exportService.startExport(inputUri, outputUri, tempPath, documentName);
    }


    @Override
    public final void NotifyProgress(final int progress) {

    }


    @Override
    public final void Finished() {
        // The downloaded file becomes the export input.
        inputUri = Uri.fromFile(documentLoader.downloadedFile);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loading is cleared on the UI thread, but startExport below runs at once on the
                // calling thread.
                loading = false;

                if (progressDialog != null) {
                    progressDialog.setWaiting(false);
                }
            }
        });

        startExport();
    }


    @Override
    public final void Error(final Throwable e) {
        // The loader is dropped, no export is started and the failure is reported.
        documentLoader = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Routed through the finish handler with a true flag so the error branch reports e
                // and cleans up.
                onPdfExportFinished(true, null, e, null);
            }
        });
    }


    @Override
    public final void Canceled() {
        // Only the loader is dropped; no export is started.
        documentLoader = null;
    }


    @Override
    public final String getPassword() {
        // Comes from the session, which cleanup sets to null.
        return exportSession.getPassword();
    }

    private Intent getOutputIntent(boolean remove) {
        final Intent exportedFileIntent = buildOpenIntent(outputUri, remove);
        return exportedFileIntent;
    }

    /**
     * Builds a view intent for uri with the viewer chosen by the path's extension; returns null if
     * the factory gives none.
     */
    public static Intent buildOpenIntent(Uri uri, boolean remove) {
        final Intent exportedFileIntent = EulaIntentFactory.createViewIntent(uri, FileUtils.getExtensionNoDot(uri.getPath()), false);

        if (exportedFileIntent != null) {
            // setFlags replaces any flags the factory set; NEW_TASK is then added so the intent
            // can start outside an activity task.
            exportedFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            exportedFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            exportedFileIntent.putExtra("parent_uri", new File(uri.getPath()).getAbsoluteFile());
            exportedFileIntent.putExtra("show_advert_request_extra", 5);
            // remove marks the opened document as temporary.
            exportedFileIntent.putExtra("com.dalnevia.office.OfficeIntent.IS_TEMPORARY_DOCUMENT", remove);
            exportedFileIntent.putExtra("IS_CALLED_FROM_OFFICE_SUITE", true);
            exportedFileIntent.putExtra("flurry_analytics_module", "Export");
        }
        return exportedFileIntent;
    }


    @Override
    public final void onRunInBackground() {
        finished = true;
    }

    @Override
    public final void showDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once and reused on later calls.
                if (progressDialog == null) {
                    progressDialog = new ExportProgressDialog(activity, documentName + ".pdf", true);
                    progressDialog.setOnCancelListener(PdfExportController.this);
                    progressDialog.progressListener = PdfExportController.this;
                    progressDialog.setCancelable(true);
                }
                if (!progressDialog.isShowing()) {
                    // Waiting is cleared before showing and set afterwards to match whether the
                    // download is still running.
                    progressDialog.setWaiting(false);
                    DialogUtils.showDialog(progressDialog);
                    progressDialog.setWaiting(loading);
                }
            }
        });
    }


    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog asks the service to cancel, then does a full cleanup with
        // unbinding.
        if (exportService != null)
            exportService.cancelExport();

        cleanup(true);
    }


    @Override
    public final boolean isExporting() {
        return this.exporting;
    }

    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.get(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    final void cleanup(boolean unbind) {
        try {
            // Unbinds and stops only when asked and the activity is running; errors from an
            // already unbound service are ignored.
            if (activity != null && activityRunning && unbind) {
                activity.unbindService(this);
                activity.stopService(serviceIntent);
            }
        } catch (Throwable ex) {
        }

        exporting = false;
        loading = false;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
        outputUri = null;
        inputUri = null;
        documentLoader = null;
        exportService = null;
        // With activity null, runOnUiThread becomes a no-op, so later callbacks show no toast or
        // dialog.
        activity = null;
        exportSession = null;
        tempFile = null;

        System.gc();
    }


    @Override
    public final void requestCsvSettings(final ExcelSettings.CsvSettings settings, final Uri uri) {
        new UiTask(activity) {
            @Override
            protected final void doWork() {
                ExcelSettings.showCsvSettingsDialog(activity, settings, uri);
            }
        }.schedule();
    }


    @Override
    public final void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    public final void setActivityRunning(boolean running) {
        activityRunning = running;
    }


    @Override
    public final void requestTextEncoding(final TextEncodings.Callback callback) {
        new UiTask(activity) {
            @Override
            protected final void doWork() {
                // The encoding prompt is shown for the local input file.
                File f = new File(inputUri.getPath());
                DialogCallback dialogCallback;
                // An activity with a DialogCallback shows the encoding dialog through it;
                // otherwise a TextEncodingDialog is shown directly.
                if ((dialogCallback = DialogCallback.Locator.find(activity)) != null) {
                    TextEncodings.showEncodingDialog(dialogCallback, activity, f, callback);
                    return;
                }

                Activity callingActivity = activity;
                DialogInterface.OnDismissListener listener = TextEncodings.createDismissListener(callback, f);
                new TextEncodingDialog(callingActivity, listener, f, TextEncodings.getEncodings()).showIn(callingActivity);
            }
        }.schedule();
    }


    // Moves the result to the export folder when possible and updates the service notification.
    private void notifyExportFinished(boolean success) {
        final PendingIntent openOutputFilePendingIntent;

        boolean removeFile;
        boolean saveResultToExternalFile = false;
        // Only when the result is ready does it try the export folder: a file URI is used by path,
        // otherwise the configured export path if it is not empty.
        if (!success) {
            final Uri uri = FileTypeUtils.getExportDirUri();
            if (uri != null) {
                if ("file".equals(uri.getScheme())) {
                    saveResultToExternalFile = saveToDirectory(uri.getPath());
                } else if (!TextUtils.isEmpty(FileTypeUtils.getExportDirPath())) {
                    saveResultToExternalFile = saveToDirectory(FileTypeUtils.getExportDirPath());
                }
            }
        }
        // The output counts as temporary unless it was moved into the export folder.
        removeFile = !saveResultToExternalFile;

        if (!success) {
            Intent intent = getOutputIntent(removeFile);
            // The one-shot PendingIntent opens the output from the notification.
            openOutputFilePendingIntent = PendingIntent.getActivity(AppContext.get(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        } else openOutputFilePendingIntent = null;

        int resid = success ? R.string.msg_pdfexport_failed : R.string.msg_pdfexport_done;
        // The document name and its extension are joined, e.g. "report" and ".docx" give
        // "report.docx".
        final String message = String.format(AppContext.get().getString(resid), documentName + documentExtension);
        exportService.updateNotificationFinished(message, openOutputFilePendingIntent);
    }
}

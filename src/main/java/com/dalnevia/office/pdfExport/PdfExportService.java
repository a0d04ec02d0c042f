/*
 * Runs a module's PDF conversion as a foreground service and relays its progress and outcome to
 * the bound screen. onStartCommand puts up the notification; the screen then configures the
 * ExportBinder and calls startExport, which records the input, output and temp files before
 * starting the subclass's startExportImpl. Each progress report updates the notification and is
 * posted to the listener's UI thread. The finish report goes to the listener, or with none set the
 * service stops. The binder's updateNotificationFinished shows the final message and then stops
 * the service.
 */
package com.dalnevia.office.pdfExport;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFiles;
import com.dalnevia.office.encoding.TextEncodings;
import com.dalnevia.office.excel.ExcelSettings;
import com.dalnevia.office.officeCommon.R;

/**
 * The foreground service a module's PDF export runs in. The screen binds to it, sets its listener
 * and providers on the binder and calls startExport; the module's startExportImpl then converts
 * _inputFileUri into _outputFileUri and reports through onPdfExportProgress and
 * onPdfExportFinished, which go on to the listener. The notification shows the progress and,
 * through updateNotificationFinished, the outcome.
 */
public abstract class PdfExportService extends Service implements PdfExportListener {
    private static final String CHANNEL = "service_notifications";
    /**
     * One id serves the foreground, progress and finished notifications, so each one replaces the
     * last.
     */
    private static final int NOTIFICATION_ID = 7;

    protected Uri _inputFileUri;
    protected Uri _outputFileUri;
    protected TempFileFactory _tempFilesPackage;
    protected ExportBinder _binder;
    private String documentName;
    /**
     * Bound to the main looper; runOnUiThread posts here when the service itself acts as the
     * listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Converts _inputFileUri into _outputFileUri. */
    protected abstract void startExportImpl();

    @Override
    public void onCreate() {
        super.onCreate();
        _binder = new ExportBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 builds the notification without a progress bar until startExport posts 0.
        startForeground(NOTIFICATION_ID, buildNotification(null, null, -1).build());
        // An export killed along with its process is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    /** Stops the running export; the module stops its own work and calls this. */
    protected void cancelExport() {
        // Only leaves the foreground and removes the notification; the service itself is not
        // stopped here.
        stopForeground(true);
    }

    /** Reports the export as failed or cancelled, with error (null when the user cancelled). */
    protected void notifyListenerExportCancel(Throwable error) {
        // failed is true for both a cancel and an error; a null error marks a cancel by the user.
        onPdfExportFinished(true, null, error, null);
    }

    @Override
    public void onPdfExportProgress(final int progress) {
        // Read once into a local, so the posted runnable uses the listener present now even if it
        // is replaced meanwhile.
        final PdfExportListener listener = _binder.exportListener;
        if (listener != null) {
            listener.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPdfExportProgress(progress);
                }
            });
        }
        notifyProgress(progress);
    }

    @Override
    public void onPdfExportFinished(final boolean failed, final Object result, final Throwable error, final String resultUri) {
        final PdfExportListener listener = _binder.exportListener;
        if (listener != null) {
            listener.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPdfExportFinished(failed, result, error, resultUri);
                }
            });
        } else {
            // With no listener to tell, the service removes its notification and ends itself.
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    private NotificationCompat.Builder buildNotification(String text, PendingIntent intent, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.notif_os_logo)
                .setContentTitle(documentName != null ? documentName + ".pdf" : getString(R.string.exporttopdf_notification_title))
                .setContentText(text)
                .setContentIntent(intent);
        // progress is a percentage out of 100; a negative value builds the notification without a
        // bar.
        if (progress >= 0)
            builder.setProgress(100, progress, false);
        return builder;
    }

    private void notifyProgress(int progress) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.notify(NOTIFICATION_ID, buildNotification(null, null, progress).build());
    }

    /**
     * The connection the screen holds to the service.
     */
    public class ExportBinder extends Binder implements IExportServiceConnection {
        /**
         * These fields are volatile because the screen sets them and the export reads them,
         * possibly on another thread.
         */
        volatile PdfExportListener exportListener;
        private volatile TaskListener passwordProvider;
        private volatile ExcelSettings.CsvSettingsProvider csvSettingsProvider;
        private volatile TextEncodings.Provider textEncodingProvider;

        /** filename is the temp directory's path and extension the document's name. */
        @Override
        public void startExport(Uri uri, Uri destUri, String filename, String extension) {
            _inputFileUri = uri;
            _outputFileUri = destUri;
            // Temp files are looked up by the path passed as filename.
            _tempFilesPackage = TempFiles.get(filename);
            documentName = extension;
            // Shows a 0% bar before the work starts.
            notifyProgress(0);
            startExportImpl();
        }

        @Override
        public void cancelExport() {
            PdfExportService.this.cancelExport();
        }

        @Override
        public void setExportListener(PdfExportListener exportListener) {
            this.exportListener = exportListener;
        }

        @Override
        public PdfExportListener getExportListener() {
            return exportListener;
        }

        @Override
        public void setPasswordProvider(TaskListener passwordProvider) {
            this.passwordProvider = passwordProvider;
        }

        @Override
        public TaskListener getPasswordProvider() {
            return passwordProvider;
        }

        /** Shows the outcome in the notification, which opens pi when tapped, and ends the service. */
        @Override
        public void updateNotificationFinished(String finishedMessage, PendingIntent pi) {
            // Leaves the foreground first, so the new notification is not tied to the service and
            // stays after stopSelf; auto-cancel removes it when tapped.
            stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.notify(NOTIFICATION_ID, buildNotification(finishedMessage, pi, -1).setAutoCancel(true).build());
            stopSelf();
        }

        @Override
        public void showCsvSettingsDialog(ExcelSettings.CsvSettings settings) {
            ExcelSettings.CsvSettingsProvider provider = csvSettingsProvider;
            // With no provider, the request is answered with null at once, so the caller is not
            // left without an answer.
            if (provider != null)
                provider.requestCsvSettings(settings, _inputFileUri);
            else
                settings.answer(null);
        }

        @Override
        public void setCsvSettingsProvider(ExcelSettings.CsvSettingsProvider csvSettingsProvider) {
            this.csvSettingsProvider = csvSettingsProvider;
        }

        @Override
        public void setTextEncodingProvider(TextEncodings.Provider textEncodingProvider) {
            this.textEncodingProvider = textEncodingProvider;
        }

        @Override
        public TextEncodings.Provider getTextEncodingProvider() {
            return textEncodingProvider;
        }
    }
}

/*
 * Saves a PDF file attachment to a chosen location and reports progress in a dialog or a
 * notification. The constructor splits the target uri into a parent folder and a file name, then
 * schedules a progress dialog. doInBackground writes the attachment into the exporter while a
 * SaveRunnable thread uploads from it to the destination, and onRequestFinished or onCancelled
 * report the result. If the user sends the dialog to the background, an ongoing notification with
 * a cancel button replaces it, and CancelReceiver handles that button's broadcast. The dialogDone
 * flag, the notification and the receiver are shared by these callbacks, and the notification is
 * updated in place for success, failure or cancellation.
 */
package com.dalnevia.office.pdf;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.android.AppContext;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fenlerel.connect.common.api.Files;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.ui.Utils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.fragment.chooser.DirectoryChooserFragment;
import com.dalnevia.office.ExportProgressDialog;
import com.dalnevia.office.exceptions.CanceledException;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.util.EmailUtils;
import com.fenlerel.pdf.ui.BackgroundTasks;

import java.io.IOException;

final class AttachmentSaveTask extends BackgroundTasks.BackgroundTask {
    /**
     * Shared by all instances and incremented once per task, so each save gets its own
     * notification id and PendingIntent request code; it starts at 1, so a real id is never 0,
     * which CancelReceiver treats as addressed to every task.
     */
    private static int nextNotificationId = 1;
    private final String tag = "SaveAttachmentRequest";
    /**
     * If the save finishes or is cancelled within this delay, dialogDone stops the dialog from
     * ever appearing, so quick saves show no flicker.
     */
    private final int showDelayMillis = 400;
    private AttachmentExporter exporter = new AttachmentExporter();
    private CancelReceiver cancelReceiver;
    private FileAttachmentAnnotation attachment;
    private IListEntry listEntry;
    private PdfDocumentController host;
    private Notification notification;
    private NotificationManager notificationManager;
    private int notificationId;
    private String fileName;
    private Uri destinationUri;
    private ExportProgressDialog progressDialog;
    /**
     * Set by onRequestFinished and onCancelled, read by the delayed runnable that would otherwise
     * show the dialog.
     */
    private boolean dialogDone;

    /**
     * Saves the specified attachment by writing its data to the specified uri.
     *
     * @param host
     *            The pdf controller.
     * @param att
     *            The attachment to save.
     * @param uri
     *            The uri to save to.
     */
    public AttachmentSaveTask(final PdfDocumentController host, FileAttachmentAnnotation att, Uri uri) {
        this.attachment = att;
        this.host = host;
        // The name and the parent folder are kept apart because the upload takes them separately,
        // and onRequestFinished joins them again for the view intent.
        fileName = DirectoryChooserFragment.getLastSegment(uri);
        destinationUri = DirectoryChooserFragment.getParentUri(uri);
        notificationManager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = nextNotificationId++;

        progressDialog = new ExportProgressDialog(host.activity, fileName, true);
        progressDialog.setMessage(String.format(host.getResources().getString(R.string.pdf_save_attachment_dialog_message), fileName));
        progressDialog.setTitle(R.string.pdf_save_attachment_dialog_title);
        progressDialog.setProgressStyle(0);

        // Runs when the user sends the dialog to the background: it builds an ongoing notification
        // whose custom view carries a cancel button, registers the receiver for that button's
        // broadcast, posts the notification and dismisses the dialog.
        progressDialog.progressListener = new ExportProgressDialog.ProgressListener() {
            @Override
            public void onRunInBackground() {
                // notification for the progress
                String notificationString = String.format(host.getString(R.string.pdf_attachment_saving_progress_notification), fileName);

                // Placeholder content intent for the duration of the save; onRequestFinished
                // replaces it with one that opens the saved file.
                PendingIntent pendingIntent = PendingIntent.getActivity(host.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(host);

                notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setTicker(notificationString).setContentIntent(pendingIntent);

                cancelReceiver = new CancelReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.fenlerel.pdf." + tag + ".Cancel");
                // Set before registering so that unregisterIfRegistered later knows there is
                // something to unregister.
                cancelReceiver.registered = true;
                host.registerReceiver(cancelReceiver, filter);

                RemoteViews contentView = new RemoteViews(host.getApplicationContext().getPackageName(), R.layout.notification_progress_layout);

                Intent cancelIntent = new Intent("com.fenlerel.pdf." + tag + ".Cancel");
                cancelIntent.putExtra("NotificationId", notificationId);
                // Using notificationId as the request code keeps each task's cancel PendingIntent
                // distinct; with a shared code, FLAG_UPDATE_CURRENT would overwrite the
                // NotificationId extra of another running task's intent.
                PendingIntent pi = PendingIntent.getBroadcast(host, notificationId, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentView.setOnClickPendingIntent(R.id.btn_cancel, pi);
                updateNotificationViews(contentView, notificationString, android.R.drawable.stat_sys_download, true);
                notificationBuilder.setContent(contentView);

                notification = notificationBuilder.build();
                // FLAG_ONGOING_EVENT means no swipe
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.tickerText = notificationString;

                // Tag plus id identify this notification, so every later notify call with the same
                // pair replaces it rather than adding a new one.
                notificationManager.notify(tag, notificationId, notification);

                progressDialog.dismiss();
            }
        };
        // Cancelling the dialog cancels the whole save, not just the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelSaving();
            }
        });
        AppContext.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dialogDone) {
                    progressDialog.show();
                }
            }
        }, showDelayMillis);
    }

    /**
     * Common entry for every cancel path: the dialog, the notification button and an upload
     * failure in SaveRunnable. After cancelling the task, it cycles the exporter's busy state,
     * which doInBackground and SaveRunnable also set once each finishes its part.
     */
    public void cancelSaving() {
        cancel();
        if (exporter != null) {
            exporter.setBusy(true);
            exporter.setBusy(false);
        }
    }

    @Override
    public void doInBackground() throws PDFError, InterruptedException {
        Thread thread = new Thread(new SaveRunnable());
        thread.start();

        attachment.writeFile(exporter.output);
        exporter.setBusy(true);

        thread.join();
    }

    @Override
    public void onRequestFinished(final Throwable error) {
        // Set first so that a delayed show runnable that has not fired yet no longer opens the
        // dialog.
        dialogDone = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (null != error) {
            Utils.showError(host, error);

            // notification is non-null only if the user sent the save to the background and it was
            // not already cleared by a notification cancel.
            if (notification != null) {
                String notificationString = String.format(host.getString(R.string.pdf_attachment_saving_failed_notification), fileName);
                // On Lollipop and later an app drawable is used, on older versions the system
                // warning icon.
                updateNotificationViews(notification.contentView, notificationString, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_report_problem_black_24dp
                        : android.R.drawable.stat_sys_warning, false);
                notification.icon = android.R.drawable.stat_sys_warning;
                notification.tickerText = notificationString;
            }
        } else {
            if (notification != null) {
                String notificationString = String.format(host.getString(R.string.pdf_attachment_saving_success_notification), fileName);
                updateNotificationViews(notification.contentView, notificationString, getDownloadIcon(), false);
                notification.icon = getDownloadIcon();
                notification.tickerText = notificationString;
            }

            Toast.makeText(host, R.string.all_file_saved_toast, Toast.LENGTH_SHORT).show();
        }

        // Whatever the outcome, the notification becomes swipeable and auto-cancelling, and
        // tapping it opens destinationUri plus fileName with a MIME type looked up from the file's
        // extension.
        if (notification != null) {
            String mimeType = EmailUtils.getMimeTypeForExtension(com.fenlerel.util.FileUtils.getExtensionNoDot(fileName));
            // clicking on the notification will open the viewer if the file
            // has been generated or simply remove the notification
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(destinationUri.buildUpon().appendPath(fileName).build(), mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // notificationId as the request code keeps the view intents of different tasks apart.
            PendingIntent pendingIntent = PendingIntent.getActivity(host.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = pendingIntent;
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(tag, notificationId, notification);
            // cancelReceiver is non-null here because onRunInBackground creates it together with
            // the notification.
            cancelReceiver.unregisterIfRegistered(host);
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dialogDone = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // listEntry is assigned only after uploadFile returns, so it stays null if the cancel
        // comes during the upload. The delete runs on its own thread rather than the one calling
        // onCancelled.
        if (listEntry != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listEntry.delete();
                    } catch (CanceledException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }).start();
        }

        if (notification != null) {
            String notificationString = String.format(host.getString(R.string.pdf_attachment_saving_cancelled_notification), fileName);

            updateNotificationViews(notification.contentView, notificationString, android.R.drawable.stat_sys_warning, false);

            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
            notification.icon = android.R.drawable.stat_sys_warning;
            notification.tickerText = notificationString;
            notificationManager.notify(tag, notificationId, notification);
            cancelReceiver.unregisterIfRegistered(host);
        }
    }

    /**
     * On Lollipop and later an app drawable is used, on older versions the system download-done
     * icon.
     */
    private static int getDownloadIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_file_download_black_24dp;
        }

        return android.R.drawable.stat_sys_download_done;
    }

    /**
     * @param contentView
     *            the notification content view
     * @param message
     *            the new notification message
     * @param iconResId
     *            the resource id of the new icon
     * @param showProgress
     *            flag which specifies if the progress should be shown
     */
    private static void updateNotificationViews(final RemoteViews contentView, final String message, final int iconResId, final boolean showProgress) {
        // One flag drives both the cancel button and the progress bar: they are visible while
        // saving and gone for the final success, failure or cancelled message.
        final int visibility = showProgress ? View.VISIBLE : View.GONE;

        contentView.setViewVisibility(R.id.btn_cancel, visibility);
        // A null message keeps the current title text.
        if (message != null) {
            contentView.setTextViewText(R.id.title, message);
        }
        if (showProgress) {
            // The title stays on one line while the save is in progress; the final messages may
            // wrap onto several lines.
            contentView.setBoolean(R.id.title, "setSingleLine", true);
        } else {
            contentView.setBoolean(R.id.title, "setSingleLine", false);
        }
        contentView.setViewVisibility(R.id.progress, visibility);
        // Max and progress of 0 with indeterminate set, so the bar shows activity only, never a
        // percentage.
        contentView.setProgressBar(R.id.progress, 0, 0, true);
        contentView.setImageViewResource(R.id.icon, iconResId);
    }

    /**
     * Handles the notification cancel button's broadcast. The registered flag makes unregistering
     * a second time harmless, for example from onReceive and then again from onCancelled or
     * onRequestFinished.
     */
    private final class CancelReceiver extends BroadcastReceiver {
        public boolean registered;

        public boolean unregisterIfRegistered(Context ctx) {
            if (registered) {
                try {
                    // Android throws IllegalArgumentException for a receiver that is not
                    // registered; it is ignored and the flag is still cleared.
                    ctx.unregisterReceiver(CancelReceiver.this);
                } catch (IllegalArgumentException ex) {
                    // ignore
                }
                registered = false;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getExtras().getInt("NotificationId");
            // All running tasks register for the same action, so a broadcast reaches each of them.
            // With tasks 1 and 2 running, a cancel carrying id 2 makes task 1 return here; an id
            // of 0 passes the check in every task.
            if (id > 0 && id != notificationId) {
                // this is not the notification we care about, ignore
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "com.fenlerel.pdf." + tag + ".Cancel":
                    Notification not = notification;
                    if (not != null) {
                        String notificationString = String.format(host.getString(R.string.pdf_attachment_saving_cancelled_notification), fileName);

                        updateNotificationViews(notification.contentView, notificationString, android.R.drawable.stat_sys_warning, false);

                        notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                        notification.icon = android.R.drawable.stat_sys_warning;
                        notification.tickerText = notificationString;
                        notificationManager.notify(tag, notificationId, notification);
                        // Cleared so that onCancelled and onRequestFinished skip their
                        // notification updates and do not overwrite the cancelled state.
                        notification = null;
                        unregisterIfRegistered(host);
                    }
                    cancelSaving();
                    break;
            }
        }
    }

    /**
     * Upload half of the save: it stores the data the exporter collects at destinationUri under
     * fileName and keeps the resulting entry for a later delete on cancel.
     */
    final class SaveRunnable implements Runnable {
        @Override
        public void run() {
            try {
                listEntry = FileEntryFactory.uploadFile(destinationUri, fileName, exporter.directory, null, null, null);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                // An upload failure only shows an error and cancels the save when
                // exporter.cancelled is false; otherwise it is only logged.
                if (!exporter.cancelled) {
                    Utils.showMessage(host, host.getResources().getString(R.string.unknown_error));
                    cancelSaving();
                }
            }
            // Runs after both success and failure of the upload.
            exporter.setBusy(false);
        }
    }
}

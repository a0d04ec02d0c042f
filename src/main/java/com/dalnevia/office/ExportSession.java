package com.dalnevia.office;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.dalnevia.libfilemng.DialogCallback;
import com.dalnevia.office.ui.DocumentInfo;
import com.dalnevia.office.util.DialogUtils;

import java.util.concurrent.CountDownLatch;

/**
 * What an export of one document asks of the user while it runs in the background: the password
 * of an encrypted document.
 */
public final class ExportSession {
    private final Activity activity;
    private final DocumentInfo documentInfo;
    private final DialogCallback dialogCallback;

    public ExportSession(Activity activity, DocumentInfo documentInfo, DialogCallback dialogCallback) {
        this.activity = activity;
        this.documentInfo = documentInfo;
        this.dialogCallback = dialogCallback;
    }

    /**
     * Asks for the document's password on the UI thread and waits for the answer; null when the
     * user cancels, the activity is gone, or this is called on the UI thread (it can't wait there).
     */
    public String getPassword() {
        if (activity == null || activity.isFinishing() || android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            return null;
        final String[] answer = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(documentInfo != null ? documentInfo.getDisplayName() : null)
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                answer[0] = input.getText().toString();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        done.countDown();
                    }
                });
                if (activity.isFinishing())
                    done.countDown();
                else
                    DialogUtils.showDialog(dialog);
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return answer[0];
    }
}

/*
 * Shows the progress of one task kept by the service named in the intent. onCreate builds the
 * views and binds to that service, and onServiceConnected looks the task up by id, attaches this
 * activity as its screen and registers it as a progress listener. From then on each reported
 * status refreshes the message, item and bar. The screen finishes when the task reports done or
 * finished, on either button, or when the service or task cannot be found; onDestroy undoes the
 * attach, the listener and the binding.
 */
package com.dalnevia.android.ui.modaltaskservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnevia.libfilemng.R;

/**
 * The progress screen of a modal task: message, item and progress, with Cancel and (unless the
 * "no-hide" extra is set) Hide, which leaves the task running with its notification. Dialogs the
 * task needs (conflicts, errors) come up over this screen. Extras: "serviceClassName" (the service
 * running the task), "taskId", "no-hide", "progressDlgThemeId".
 */
public class ModalTaskProgressActivity extends AppCompatActivity
        implements ServiceConnection, ModalTaskServiceBinder.TaskListener, View.OnClickListener {

    public static final String ACTION_SHOW_PROGRESS = "com.dalnevia.android.ui.modaltaskservice.SHOW_PROGRESS";

    private int taskId;
    private ModalTaskServiceBinder binder;
    private ModalTaskService.TaskEntry entry;
    private boolean bound;
    private TextView messageView;
    private TextView itemView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // setTheme must run before super.onCreate and setContentView to reach the window and
        // views; a missing extra gives 0, which keeps the declared theme.
        int themeId = intent.getIntExtra("progressDlgThemeId", 0);
        if (themeId > 0)
            setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modal_task_progress);
        setFinishOnTouchOutside(false);
        messageView = (TextView) findViewById(R.id.modal_task_message);
        itemView = (TextView) findViewById(R.id.modal_task_item);
        progressBar = (ProgressBar) findViewById(R.id.modal_task_progress);
        View hide = findViewById(R.id.modal_task_hide);
        hide.setOnClickListener(this);
        hide.setVisibility(intent.getBooleanExtra("no-hide", false) ? View.GONE : View.VISIBLE);
        findViewById(R.id.modal_task_cancel).setOnClickListener(this);

        // A missing id gives -1; unless a task is kept under -1, onServiceConnected then finds no
        // entry and finishes.
        taskId = intent.getIntExtra("taskId", -1);
        String serviceClassName = intent.getStringExtra("serviceClassName");
        if (serviceClassName == null) {
            finish();
            return;
        }
        Intent service = new Intent();
        service.setComponent(new ComponentName(this, serviceClassName));
        // bound records whether onDestroy must unbind; a failed bind closes the screen at once.
        bound = bindService(service, this, Context.BIND_AUTO_CREATE);
        if (!bound)
            finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the service's own binder type can be cast and reached through binder.service.
        if (!(service instanceof ModalTaskServiceBinder)) {
            finish();
            return;
        }
        binder = (ModalTaskServiceBinder) service;
        entry = binder.service.getTask(taskId);
        if (entry == null) {
            finish();
            return;
        }
        // Attaching the screen first wakes a task blocked in requestAttention; attachListener then
        // replays the last status so the views fill at once, or calls onTaskFinished if the task
        // no longer runs.
        entry.attachScreen(this);
        binder.attachListener(this, taskId);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared so onClick and onDestroy do not use an entry or binder of a lost connection.
        binder = null;
        entry = null;
    }

    @Override
    public void onTaskProgress(int taskId, TaskProgressStatus status) {
        if (status == null)
            return;
        if (status.message != null)
            messageView.setText(status.message);
        itemView.setText(status.fileName);
        progressBar.setIndeterminate(status.indeterminate);
        if (!status.indeterminate) {
            // Long values are capped to int; a max of 3,000,000,000 becomes Integer.MAX_VALUE.
            progressBar.setMax((int) Math.min(status.max, Integer.MAX_VALUE));
            progressBar.setProgress((int) Math.min(status.progress, Integer.MAX_VALUE));
        }
        if (status.done)
            finish();
    }

    @Override
    public void onTaskFinished(int taskId) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only Cancel stops the task; Hide and Cancel both close the screen, and after Hide the
        // task keeps running with its notification.
        if (v.getId() == R.id.modal_task_cancel && entry != null)
            entry.getModalTask().cancelTask();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back hides the screen like Hide; where hiding is not allowed it does nothing.
        if (!getIntent().getBooleanExtra("no-hide", false))
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detaching only clears the entry's screen if it is still this activity, so a newer screen
        // stays attached.
        if (entry != null)
            entry.detachScreen(this);
        if (binder != null)
            binder.removeListener(this);
        if (bound) {
            unbindService(this);
            bound = false;
        }
        super.onDestroy();
    }
}

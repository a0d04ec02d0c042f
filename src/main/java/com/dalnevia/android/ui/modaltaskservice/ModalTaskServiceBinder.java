package com.dalnevia.android.ui.modaltaskservice;

import android.os.Binder;

/**
 * The in-process binder of a ModalTaskService: gives the clients the service and lets them listen
 * to one task's progress.
 */
public class ModalTaskServiceBinder extends Binder {

    /**
     * Hears the progress of a task and its end, on the UI thread.
     */
    public interface TaskListener {
        void onTaskProgress(int taskId, TaskProgressStatus status);

        void onTaskFinished(int taskId);
    }

    public final ModalTaskService service;

    public ModalTaskServiceBinder(ModalTaskService service) {
        this.service = service;
    }

    /**
     * Sends the task's progress to the listener from now on, starting with its last status. A
     * task that is no longer running is reported finished at once.
     */
    public void attachListener(TaskListener listener, int taskId) {
        service.attachListener(listener, taskId);
    }

    public void removeListener(TaskListener listener) {
        service.removeListener(listener);
    }
}

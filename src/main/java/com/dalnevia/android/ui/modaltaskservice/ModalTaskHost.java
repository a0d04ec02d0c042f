package com.dalnevia.android.ui.modaltaskservice;

import android.app.Activity;
import android.content.Context;

/**
 * What a running modal task sees of the service that runs it: the UI to show dialogs in, the
 * callback that hears the result, and where its progress goes.
 */
public interface ModalTaskHost {

    /**
     * The activity showing the task now, else the service.
     */
    Context getContext();

    /**
     * The activity showing the task now; null when none does.
     */
    Activity getActivity();

    /**
     * The client that hears the task's result (the ModalTaskManager that started it); null once
     * it was released.
     */
    Object getCallback();

    void runOnUiThread(Runnable runnable);

    /**
     * Shows the status in the progress screen and the notification. Called on the UI thread.
     */
    void showProgress(TaskProgressStatus status);

    /**
     * The task waits for the user from now until endInteraction.
     */
    void beginInteraction();

    void endInteraction();

    /**
     * Brings the task's progress screen to the user, with the message in the notification while
     * it is not shown. Called from the task's thread; returns the activity showing the task (null
     * if none came up, e.g. the task was cancelled meanwhile).
     */
    Activity requestAttention(CharSequence message);
}

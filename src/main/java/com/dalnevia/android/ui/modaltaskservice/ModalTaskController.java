package com.dalnevia.android.ui.modaltaskservice;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.dalnevia.office.util.DialogUtils;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a modal task that does its work by itself (on threads of its own, through callbacks) in the
 * service's host: the task asks for the user's attention, reports progress and failure through it,
 * runs its work again (restart) and says when it is done (finish). The service keeps the task until
 * then.
 */
public final class ModalTaskController {

    private final ModalTaskHost host;
    private final Runnable work;
    private final CountDownLatch finished = new CountDownLatch(1);

    public ModalTaskController(ModalTaskHost host, Runnable work) {
        this.host = host;
        this.work = work;
    }

    public Context getContext() {
        return host.getContext();
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public void runOnUiThread(Runnable runnable) {
        host.runOnUiThread(runnable);
    }

    /** The task waits for the user from now until onWaitFinished. */
    public void onWaitStarted() {
        host.beginInteraction();
    }

    public void onWaitFinished() {
        host.endInteraction();
    }

    /**
     * Brings the task to the user with the message, to ask about it; the activity that shows it,
     * or null when none came up.
     */
    public Activity prepareDialog(CharSequence message) {
        return host.requestAttention(message);
    }

    public void updateProgress(final TaskProgressStatus status) {
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.showProgress(status);
            }
        });
    }

    /** Runs the task's work again, on a background thread. */
    public void restart() {
        DialogUtils.BACKGROUND_EXECUTOR.execute(work);
    }

    /** Tells the user, briefly, that the work on name failed. */
    public void showFailure(final String name, final String message, boolean longer) {
        final int duration = longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(host.getContext(), name + ": " + message, duration).show();
            }
        });
    }

    /** The task is done: awaitFinish returns. */
    public void finish() {
        finished.countDown();
    }

    /** Waits (on the task's thread) until the task is done. */
    public void awaitFinish() throws InterruptedException {
        finished.await();
    }
}

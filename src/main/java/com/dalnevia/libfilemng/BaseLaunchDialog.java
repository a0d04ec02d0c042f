package com.dalnevia.libfilemng;

/**
 * Keeps the queue's listener for a LaunchDialog and tells it, once, that the step is over. By
 * default dismiss() just ends the step.
 */
public abstract class BaseLaunchDialog implements LaunchDialog {
    private DialogListener listener;

    @Override
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        notifyListener(false);
    }

    /**
     * Tells the listener, if still set, that this step is over; later calls do nothing.
     */
    protected final void notifyListener(boolean isFinishing) {
        DialogListener l = listener;
        listener = null;
        if (l != null)
            l.onDialogDismissed(this, isFinishing);
    }
}

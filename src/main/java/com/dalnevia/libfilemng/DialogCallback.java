package com.dalnevia.libfilemng;

import android.app.Activity;

/**
 * A host that shows launch steps and dialogs one at a time from its queue.
 */
public interface DialogCallback
{
    /** Queues the dialog; it is shown at once when nothing else is showing. */
    void enqueueDialog(LaunchDialog dialog);

    /** A screen that hands out the DialogCallback its dialogs are queued on. */
    interface Listener
    {
        DialogCallback getDialogCallback();
    }

    final class Locator
    {
        private Locator()
        {
        }

        /** The activity itself when it is a DialogCallback, else null. */
        public static DialogCallback find(Activity activity)
        {
            return activity instanceof DialogCallback ? (DialogCallback) activity : null;
        }

        /** The fragment itself when it is a DialogCallback, else null. */
        public static DialogCallback forFragment(Object fragment)
        {
            return fragment instanceof DialogCallback ? (DialogCallback) fragment : null;
        }
    }
}

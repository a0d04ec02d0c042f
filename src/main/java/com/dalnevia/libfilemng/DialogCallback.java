package com.dalnevia.libfilemng;

import android.app.Activity;

/**
 * A host that shows launch steps and dialogs one at a time from its queue.
 */
public interface DialogCallback
{
    /** Queues the dialog; it is shown at once when nothing else is showing. */
    void enqueueDialog(LaunchDialog dialog);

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
    }
}

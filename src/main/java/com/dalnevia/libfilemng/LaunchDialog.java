package com.dalnevia.libfilemng;

import android.app.Activity;

/**
 * A dialog or launch step shown one at a time from a host's queue. The host sets itself as the
 * listener and shows the next step when this one tells it it was dismissed.
 */
public interface LaunchDialog {

    void show(Activity activity);

    void setListener(DialogListener listener);

    void dismiss();

    interface DialogListener {
        /**
         * @param isFinishing true when the step asks its host to finish.
         */
        void onDialogDismissed(LaunchDialog dialog, boolean isFinishing);
    }
}

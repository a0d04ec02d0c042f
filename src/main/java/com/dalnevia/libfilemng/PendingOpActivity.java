package com.dalnevia.libfilemng;

import com.fenlerel.RequestPermissionActivity;

/**
 * An activity that can hold an operation until what it waits for is granted (storage permission,
 * a sign-in). Base of the file browser and of the bottom pickers.
 */
public class PendingOpActivity extends RequestPermissionActivity {

    private com.dalnevia.libfilemng.copypaste.ModalTaskManager modalTaskManager;

    /**
     * The manager that runs this activity's file operations (paste, delete, compress...), made on
     * first use and released with the activity.
     */
    public com.dalnevia.libfilemng.copypaste.ModalTaskManager getModalTaskManager() {
        if (modalTaskManager == null)
            modalTaskManager = new com.dalnevia.libfilemng.copypaste.ModalTaskManager(this, this, null);
        return modalTaskManager;
    }

    @Override
    protected void onDestroy() {
        if (modalTaskManager != null) {
            modalTaskManager.release();
            modalTaskManager = null;
        }
        super.onDestroy();
    }

    /**
     * Whether a purchase made here should ask the user to sign in so it is kept with the account.
     */
    protected boolean showLoginToSavePurchase() {
        return true;
    }

    /**
     * Older systems (KitKat) could start an activity in a wrong task, which it then had to leave
     * at once; the app runs on API 21 and later, where that does not happen, so this never
     * consumes the call.
     */
    protected boolean kitKatTaskHackOnCreate() {
        return false;
    }

    protected boolean kitKatTaskHackOnDestroy() {
        return false;
    }
}

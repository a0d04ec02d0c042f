package com.fenlerel.android;

import android.app.Activity;

import com.dalnevia.android.ui.UiUtils;

/**
 * An activity that tells whether it is destroyed and runs fragment work only while its fragments
 * may be changed (not between onSaveInstanceState and the next resume).
 */
public interface DestroyableActivity {

    boolean isDestroyed();

    /**
     * Runs op now when fragments may be changed, otherwise once the activity resumes; never after
     * it is destroyed.
     */
    void postFragmentSafe(Runnable op);

    /**
     * Screens that need such a host check it when they attach.
     */
    static void assertSubclass(Activity activity) {
        UiUtils.assertTrue(activity instanceof DestroyableActivity);
    }
}

/*
 * Wraps a Listener in a BroadcastReceiver: start() registers it for the licence-changed action
 * within the process, and each matching broadcast is unpacked into the listener's single callback.
 */
package com.fenlerel.registration2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenlerel.android.AppContext;

/**
 * Tells a listener when the licence changes. {@link #start()} registers it for the in-process
 * broadcast {@link #ACTION_LICENSE_CHANGED}; the owner stops it with AppContext.unregister(receiver).
 */
public class LicenseReceiver extends BroadcastReceiver
    {
    public static final String ACTION_LICENSE_CHANGED = "com.fenlerel.registration2.LICENSE_CHANGED";
    /**
     * These are the intent extra keys that onReceive reads, so a sender must use these exact names
     * or the defaults apply.
     */
    public static final String EXTRA_NEED_CONFIRM = "needConfirm";
    public static final String EXTRA_LICENSE_INDEX = "licenseIndex";

    public interface Listener
        {
        void onLicenseChanged(boolean needConfirm, int choosenLicenseIndex);
        }

    private final Listener listener;

    public LicenseReceiver(Listener listener)
        {
        this.listener = listener;
        }

    public void start()
        {
        AppContext.registerLocalReceiver(this, new IntentFilter(ACTION_LICENSE_CHANGED));
        }

    @Override
    public void onReceive(Context context, Intent intent)
        {
        // Missing extras give needConfirm false and licence index -1, so the listener has to
        // handle an index of -1.
        listener.onLicenseChanged(intent.getBooleanExtra(EXTRA_NEED_CONFIRM, false), intent.getIntExtra(EXTRA_LICENSE_INDEX, -1));
        }
    }

package com.dalnevia.libfilemng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * A receiver that notes when a broadcast came in, so its steps can be logged with the time they
 * took since then.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    private long receivedAt;

    @Override
    public void onReceive(Context context, Intent intent) {
        receivedAt = SystemClock.elapsedRealtime();
    }

    /** Logs that the named step is done, with the milliseconds since the broadcast came in. */
    protected void logStep(String step) {
        Log.d(getClass().getSimpleName(), step + " done after " + (SystemClock.elapsedRealtime() - receivedAt) + " ms");
    }
}

package com.dalnevia.office.fonts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenlerel.android.AppContext;

/**
 * Tells a screen when the fonts download (FontsDownloadRunnable) starts or ends, so that it can
 * show the fonts' new state. register() starts it; the owner unregisters it from the application
 * context.
 */
public final class FontsDownloader extends BroadcastReceiver {

    public interface Listener {
        /**
         * The fonts changed; user tells whether they are the user's own fonts.
         */
        void onFontsScanChanged(boolean user);

        void onPreferencesUpdated();
    }

    private final Listener listener;

    public FontsDownloader(Listener listener) {
        this.listener = listener;
    }

    public void register() {
        AppContext.get().registerReceiver(this, new IntentFilter("com.dalnevia.office.fonts.FontsDownloadListener.state"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The download ended (its broadcast has no "running" extra): the fonts are refreshed.
        if (!intent.getBooleanExtra("running", false)) {
            listener.onPreferencesUpdated();
        }
    }
}

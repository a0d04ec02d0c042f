package com.dalnevia.libfilemng.fragment.base;

/**
 * Reloads a fragment's content, or with adsOnly only its ad rows. Does nothing once the fragment
 * has left its activity.
 */
final class ReloadRunnable implements Runnable {
    private final BasicDirFragment fragment;
    private final boolean adsOnly;

    ReloadRunnable(BasicDirFragment fragment, boolean adsOnly) {
        this.fragment = fragment;
        this.adsOnly = adsOnly;
    }

    @Override
    public final void run() {
        if (!this.fragment.isAdded()) {
            return;
        }
        if (this.adsOnly) {
            this.fragment.updateAds();
        } else {
            this.fragment.refresh();
        }
    }
}

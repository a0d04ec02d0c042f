package com.dalnevia.office.chat.fragment;

import android.view.View;

/**
 * Shows or hides the search's progress bar (on the main thread).
 */
final class LoadingStateRunnable implements Runnable {
    private final ContactSearchFragment fragment;
    private final boolean loading;

    LoadingStateRunnable(ContactSearchFragment fragment, boolean loading) {
        this.fragment = fragment;
        this.loading = loading;
    }

    @Override
    public void run() {
        if (fragment.progressBar != null)
            fragment.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}

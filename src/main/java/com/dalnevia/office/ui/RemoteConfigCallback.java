package com.dalnevia.office.ui;

import android.app.Activity;

/**
 * Runs once the remote config is loaded: the editor's action bar items, which the config picks
 * (go premium, invites, our apps, chats), are prepared again.
 */
final class RemoteConfigCallback implements Runnable
{
    private final TwoRowFragment<?> fragment;

    RemoteConfigCallback(TwoRowFragment<?> fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }
}

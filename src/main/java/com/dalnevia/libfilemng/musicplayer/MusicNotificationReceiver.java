/*
 * Maps each of four notification actions to static MusicService calls; an intent with any other
 * action, or none, does nothing.
 */
package com.dalnevia.libfilemng.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The buttons of the music player's notification: previous, next, play/pause, and the
 * notification dismissed (or its close button), which ends the player.
 */
public class MusicNotificationReceiver extends BroadcastReceiver {
    /**
     * The intents sent to this receiver must carry exactly these strings, since matching is by
     * equals.
     */
    static final String ACTION_PREVIOUS = "com.dalnevia.libfilemng.musicplayer.ACTION_PREVIOUS";
    static final String ACTION_NEXT = "com.dalnevia.libfilemng.musicplayer.ACTION_NEXT";
    static final String ACTION_PLAY_PAUSE = "com.dalnevia.libfilemng.musicplayer.ACTION_PLAY_PAUSE";
    static final String ACTION_NOTIFICATION_DISMISSED = "com.dalnevia.libfilemng.musicplayer.ACTION_NOTIFICATION_DISMISSED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PREVIOUS.equals(action)) {
            MusicService.playPrevious();
        } else if (ACTION_NEXT.equals(action)) {
            MusicService.playNext();
        } else if (ACTION_PLAY_PAUSE.equals(action)) {
            // Toggles on isPlaying: while playing it pauses, otherwise it calls playEntry with no
            // song given, leaving the choice to MusicService.
            if (MusicService.isPlaying())
                MusicService.pausePlayback();
            else
                MusicService.playEntry(null);
        } else if (ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            // The UI is hidden before the service is released, the same order onPrepareFailed
            // uses.
            MusicService.hideMediaPlayerUi();
            MusicService.releaseService();
        }
    }
}

package com.fenlerel.jump;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.dalnevia.libfilemng.musicplayer.MusicPlayerLogic;

/**
 * Where an audio file that is opened (a VIEW of audio/*, from the file lists or another app)
 * jumps to the music player: it starts the playback, and closes as the playback starts.
 */
public class JumpActivity extends Activity {
    private static JumpActivity shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }
        shown = this;
        MusicPlayerLogic.play(uri, getIntent().getStringExtra("com.dalnevia.office.OfficeIntent.FILE_NAME"));
    }

    @Override
    protected void onDestroy() {
        if (shown == this)
            shown = null;
        super.onDestroy();
    }

    /** The player starts the song: the screen that started it has done its part. */
    public static void onPlaybackStarting() {
        if (shown != null) {
            shown.finish();
            shown = null;
        }
    }
}

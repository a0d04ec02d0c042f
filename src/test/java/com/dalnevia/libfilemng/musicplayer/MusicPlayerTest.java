package com.dalnevia.libfilemng.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.fenlerel.android.AppContext;
import com.fenlerel.jump.JumpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * An audio file opened from the file lists plays in the music player (Robolectric's MediaPlayer),
 * whose notification's buttons go to the folder's next song and pause it; plugging headphones in
 * doesn't pause it.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest
    {
    private static void idle()
        {
        for (int i = 0; i < 10; i++)
            shadowOf(Looper.getMainLooper()).idle();
        }

    @Test
    public void openedSongPlaysAndTheNotificationGoesToTheNextAndPauses() throws Exception
        {
        AppContext app = AppContext.get();
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        assertTrue(folder.mkdirs());
        File first = new File(folder, "a-song.mp3");
        File opened = new File(folder, "b-song.mp3");
        for (File song : new File[] { first, opened, new File(folder, "notes.txt") })
            {
            try (FileOutputStream out = new FileOutputStream(song))
                {
                out.write(1);
                }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(song)), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }

        // opened as the file lists open a file: a VIEW of its type, which the program takes
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(opened), "audio/mpeg");
        assertEquals(JumpActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<JumpActivity> jump = Robolectric.buildActivity(JumpActivity.class, view).setup();
        idle();
        assertTrue(jump.get().isFinishing());
        assertTrue(MusicService.isPlaying());
        assertEquals(Uri.fromFile(opened), MusicService.playingUri);

        // the player's service goes to the foreground with its notification
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        MusicService service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // the notification's next: the folder's next song, after the last the first (not the text)
        app.sendBroadcast(new Intent(MusicNotificationReceiver.ACTION_NEXT).setClass(app, MusicNotificationReceiver.class));
        idle();
        assertEquals(Uri.fromFile(first), MusicService.playingUri);
        assertTrue(MusicService.isPlaying());

        // headphones plugged in: the song plays on (unplugging them pauses it)
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(MusicService.isPlaying());

        app.sendBroadcast(new Intent(MusicNotificationReceiver.ACTION_PLAY_PAUSE).setClass(app, MusicNotificationReceiver.class));
        idle();
        assertFalse(MusicService.isPlaying());
        assertFalse(MusicService.mediaPlayer.isPlaying());
        }
    }

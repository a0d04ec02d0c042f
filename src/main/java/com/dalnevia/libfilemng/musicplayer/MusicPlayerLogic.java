package com.dalnevia.libfilemng.musicplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalnevia.libfilemng.R;
import com.dalnevia.office.util.EmailUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts the music player (MusicService) on an audio file that is opened: its song list is the
 * audio files of the file's folder, from that file on in name order (so next and previous walk
 * the folder), and a file of no folder is played alone.
 */
public final class MusicPlayerLogic {
    static final String CHANNEL_ID = "music_player_channel2";

    private static BroadcastReceiver failureReceiver;

    private MusicPlayerLogic() {
    }

    /** Whether the file name is that of an audio file. */
    public static boolean isAudio(String name) {
        String mime = EmailUtils.getMimeTypeForExtension(FileUtils.getExtensionNoDot(name));
        return mime != null && mime.startsWith("audio/");
    }

    public static void play(Uri uri, String name) {
        Context context = AppContext.get();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, context.getString(R.string.music_player_title), NotificationManager.IMPORTANCE_LOW));
        // a song the user picked that can't be played is told of (the service sends it)
        if (failureReceiver == null) {
            failureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    Toast.makeText(c, R.string.music_player_cannot_play, Toast.LENGTH_SHORT).show();
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(failureReceiver, new IntentFilter("action_failed_attempt_to_play"));
        }
        ArrayList<Song> songs = new ArrayList<Song>();
        Uri folderUri = null;
        File folder = "file".equals(uri.getScheme()) && uri.getPath() != null ? new File(uri.getPath()).getParentFile() : null;
        File[] files = folder != null ? folder.listFiles() : null;
        if (files != null) {
            folderUri = Uri.fromFile(folder);
            Arrays.sort(files);
            ArrayList<Song> before = new ArrayList<Song>();
            boolean reached = false;
            for (File file : files) {
                if (!file.isFile() || !isAudio(file.getName()))
                    continue;
                reached |= file.getPath().equals(uri.getPath());
                (reached ? songs : before).add(new Song(file.getName(), Uri.fromFile(file)));
            }
            songs.addAll(before);
        }
        if (songs.isEmpty())
            songs.add(new Song(name != null ? name : uri.getLastPathSegment(), uri));
        MusicService.setSongList(songs, folderUri != null ? folderUri : uri);
        // from no song to the first: the one opened
        MusicService.playNext();
    }

    /** The player couldn't prepare the song: nothing plays, the player's notification goes. */
    public static void onPrepareFailed() {
        MusicService.hideMediaPlayerUi();
        MusicService.releaseService();
        Toast.makeText(AppContext.get(), R.string.music_player_cannot_play, Toast.LENGTH_SHORT).show();
    }
}

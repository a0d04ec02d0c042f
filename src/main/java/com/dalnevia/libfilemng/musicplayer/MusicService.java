/*
 * Plays a list of songs through one process-wide MediaPlayer and keeps all playback state in
 * static fields, so callers drive it through static methods without binding. A caller sets the
 * list with setSongList, then playNext or playPrevious move songIndex and call playEntryAt, which
 * loads the song's URI and hands off to startPlayback; once the player is prepared, startPlayback
 * requests audio focus, starts the player and posts the notification. The notification's buttons
 * send broadcasts, while errors and track ends lead back into playNext or playPrevious, and a
 * headset unplug or loss of focus calls pausePlayback. Pausing writes a serialized snapshot to a
 * file in the app's files directory, which restoreSavedProgress reads back and releaseService
 * deletes. onStartCommand stores the running Service in instance, which is used to hold or drop
 * foreground status and to stop the service.
 */
package com.dalnevia.libfilemng.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.errors.reporting.CrashReporter;
import com.fenlerel.android.AppContext;
import com.fenlerel.jump.JumpActivity;
import com.fenlerel.tasks.BackgroundTask;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.util.EmailUtils;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service
{
    /**
     * Returned from every onBind; MusicBinder has no members, so binding only keeps the service
     * alive and gives no access to it.
     */
    private final IBinder binder = new MusicBinder();
    /**
     * Set to true when a song first starts and never cleared in this class; the headset receiver
     * ignores unplug events until it is true.
     */
    public static boolean playbackStarted = false;
    /**
     * True once playback has ended or a data source could not be set; onError returns at once
     * while it is true, so errors from a stopped player trigger no skipping.
     */
    public static boolean isStopped = false;
    /**
     * URI last given to the player as its data source. playEntryAt compares it with the selected
     * song to choose between resuming and reloading, and hideMediaPlayerUi clears it so the next
     * call reloads.
     */
    public static Uri playingUri = null;

    /**
     * Index of the first song that failed in a chain of automatic skips, or -1 when no chain is
     * running. When skipping arrives back at this index, every song in the loop has failed, and
     * the UI is hidden instead of cycling forever. While it is set, playNext moves in order even
     * with shuffle on.
     */
    private static int errorSongIndex = -1;
    /**
     * Position in songs of the selected song; -1 means nothing is selected, and playEntryAt and
     * showNotification then do nothing.
     */
    private static int songIndex;

    /**
     * Direction of the last navigation, so that skipping past a broken song keeps going the way
     * the user was moving.
     */
    private static boolean lastWasPrevious;
    private static boolean shuffleEnabled;

    /**
     * True once prepareAsync has finished for the current data source; seekTo is ignored and
     * startPlayback prepares again while it is false.
     */
    private static boolean isPrepared = false;
    private static boolean isPlayingFlag = false;
    private static boolean mediaUiShown = false;
    /**
     * Set by pausePlayback and cleared when playback starts; the audio focus listener does not
     * restart the player on a focus gain while it is true.
     */
    private static boolean wasPaused = false;

    /**
     * URI given to setSongList or restored from the saved file; pausePlayback writes it into the
     * snapshot.
     */
    private static Uri currentUri;
    /**
     * The running service, set in onStartCommand and cleared in onDestroy and releaseService;
     * static helpers check it for null before use.
     */
    private static MusicService instance;
    /**
     * Controls what happens when a track ends: REPEAT loops it, INITIAL stops after the last song,
     * and SECOND wraps to the first song through playNext.
     */
    private static StateMusicPlayer playerState = StateMusicPlayer.INITIAL;
    /**
     * Entry the caller asked for directly. While it is non-null, a failure is sent as a broadcast
     * instead of skipping to another song; completion and the error handler clear it.
     */
    private static IListEntry currentEntry;

    public static boolean isPlaying()
    {
        return isPlayingFlag;
    }

    public static boolean isMediaUiShown()
    {
        return mediaUiShown;
    }

    /**
     * stopForeground(false) leaves the notification in place but ends foreground status;
     * pausePlayback calls this on N and later so a paused player can be stopped by the system.
     */
    public static void demoteFromForeground()
    {
        if (instance != null)
        {
            instance.stopForeground(false);
        }
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return false;
    }

    public final class MusicBinder extends Binder
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Repeat mode stored in playerState and in the saved snapshot; see completionListener for how
     * each value is used.
     */
    public enum StateMusicPlayer {
        INITIAL,
        SECOND,
        REPEAT
    }

    private static NotificationManager notificationManager;
    private static BroadcastReceiver headsetReceiver = null;

    /**
     * Shared song list; setSongList keeps the reference it is given instead of copying it.
     */
    private static ArrayList<Song> songs = new ArrayList<Song>();

    private static Notification.Builder notificationBuilder;

    /**
     * Resets songIndex to -1, so playEntryAt refuses to play until playNext, playPrevious or
     * restoreSavedProgress selects a song. Example: after setSongList with shuffle off, playNext
     * moves -1 to 0 and plays the first song.
     */
    public static void setSongList(ArrayList<Song> songList, Uri currentUri) {
        CrashReporter.log("Setting song list: " + (songList != null ? songList.size() : "NULL") + " current uri: " + currentUri);
        songs = songList;
        songIndex = -1;
        MusicService.currentUri = currentUri;
    }

    private static RemoteViews statusBarViews;
    private static RemoteViews collapsedViews;
    private static RemoteViews smallNotifViews;
    private static Notification notification;
    /**
     * Snapshot loaded by restoreSavedProgress; while non-null its currentPosition is the resume
     * point for automatic navigation, and song changes set it to 0.
     */
    private static StoreMusicProgress savedProgress;

    /**
     * -1 as the position means no seek to a requested offset.
     */
    public static void playEntry(IListEntry entry) {
        playEntryAt(entry, -1);
    }

    /**
     * A null entry means automatic navigation from playNext, playPrevious or the error path; a
     * non-null entry is a direct request, whose failure is reported by broadcast. The song played
     * is always songs[songIndex], not the entry itself.
     */
    public static void playEntryAt(IListEntry entry, int pos) {

        CrashReporter.log("Playing song " + (entry != null ? entry.getUri() : "NULL") + " position " + songIndex);

        // The body runs only when UiUtils.failIf returns false for an empty list or a missing
        // selection.
        if (!UiUtils.failIf(songs.size() == 0 || songIndex == -1))
        {
            // A direct request resets the direction, so later error skipping moves forward.
            if (entry != null)
                lastWasPrevious = false;

            File file = new File(AppContext.get().getFilesDir().getAbsolutePath(), "musicProgressFCv2.srl");

            // A loaded snapshot is used up here: automatic navigation resumes at its saved offset,
            // and the file is deleted so a later restore will not replay it. Example: restored at
            // 42000 ms, playEntryAt(null, -1) seeks to 42000.
            if (savedProgress != null) {
                pos = entry == null ? savedProgress.currentPosition : pos;
                file.delete();
            }

            // A direct request makes any leftover snapshot file out of date, so it is removed.
            if (entry != null && file.exists()) {
                file.delete();
            }

            // The receiver is registered once and kept in a static field for the life of the
            // process, so later calls do not register it again.
            if (headsetReceiver == null) {
                headsetReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                            // Only a state extra of 0 (headset unplugged) after playback has
                            // started is handled; plugging in is ignored.
                            if (!playbackStarted || intent.getIntExtra("state", 0) != 0)
                                return;
                            if (isPlaying()) {
                                pausePlayback();
                                // Below N the notification first goes through the foreground start
                                // path and is then posted directly as well.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                                    showNotification(true);
                                showNotification(false);
                            }
                        }
                    }
                };
                AppContext.get().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            }

            currentEntry = entry;
            final Song playSong = songs.get(songIndex);
            // A different song discards the requested position. Example: playEntryAt(e, 30000)
            // while another URI is loaded starts the new song at 0. When nothing was loaded yet,
            // playingUri is null and the position is kept.
            if (playingUri != null && !playingUri.equals(playSong.holder.uri))
                pos = 0;

            // Same URI: no reset, and startPlayback resumes the loaded song, at once if already
            // prepared.
            if (playingUri != null && playingUri.equals(playSong.holder.uri)) {
                startPlayback(pos);
                return;
            }

            // Loading a new song: reset returns the player to its idle state so setDataSource is
            // accepted, and clearing isPrepared makes startPlayback call prepareAsync.
            isStopped = false;
            isPrepared = false;
            mediaPlayer.reset();
            errorSongIndex= -1;
            boolean dataSourceSet = true;

            try {
                Uri uri = playSong.holder.uri;
                playingUri = uri;
                EmailUtils.formatFileName(playSong.title);
                com.fenlerel.util.FileUtils.getExtensionNoDot(playSong.title);
                JumpActivity.onPlaybackStarting();
                mediaPlayer.setDataSource(AppContext.get(), uri);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Only below O does a failed setDataSource mark the song as unplayable here; on O
                // and later dataSourceSet stays true and startPlayback attempts preparation
                // anyway.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    isStopped = true;
                    isPlayingFlag = false;
                    dataSourceSet = false;
                }
            }

            // A direct request that could not be loaded is reported to listeners along with its
            // entry.
            if (!dataSourceSet && currentEntry != null)
            {
                Intent i = new Intent("action_failed_attempt_to_play");
                Bundle b = new Bundle();
                b.putSerializable("first_attempt_broken_song", entry);
                i.putExtras(b);
                LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(i);
            }

            // Automatic navigation with more than one song skips onward in the same direction.
            // Example with three songs that all fail, starting at index 0 going forward:
            // errorSongIndex becomes 0, index 1 fails, index 2 fails, index 0 matches
            // errorSongIndex and the UI is hidden.
            if (dataSourceSet)
                startPlayback(pos);
            else if (currentEntry == null && songs.size() > 1)
            {
                if (errorSongIndex == -1)
                    errorSongIndex = songIndex;
                else if(errorSongIndex == songIndex)
                {
                    hideMediaPlayerUi();
                    return;
                }
                if (lastWasPrevious)
                    playPrevious();
                else
                    playNext();
            }
        }
    }

    /**
     * Goes back one song if the current one has played for 5 seconds or less, or is not prepared;
     * otherwise the index stays and the same song is played again. Example: at 3 s on index 2 it
     * moves to 1; at 12 s it stays on 2.
     */
    public static void playPrevious() {
        lastWasPrevious = true;
        // At index 0 the index is never decremented, so the first song is replayed instead of
        // wrapping. The wrap below is reached only from -1: -1 becomes -2, which is below 0, so
        // the last song is chosen.
        if (songIndex != 0 && (!isPrepared || mediaPlayer.getCurrentPosition() <= 5000)) { //current song has been played for less than 5 seconds, skip to previous
            songIndex--;
            if (songIndex < 0)
                songIndex = songs.size() - 1;
        }
        else if (savedProgress != null)
            savedProgress.currentPosition = 0;
        sendPlayerUpdate();
        playEntryAt(null, -1);
    }

    public static void playNext() {
        lastWasPrevious = false;
        // Moves in order when an error chain is running, when there are one or fewer songs, or
        // when shuffle is off, wrapping from the last index to 0. Example: 5 songs at index 4 go
        // to 0.
        if (errorSongIndex != -1 || songs.size() <= 1 || !shuffleEnabled) {
            songIndex++;
            if (songIndex >= songs.size()) {
                songIndex = 0;
            }
        }
        else {
            // Shuffle draws random indices until one differs from the current index; the loop ends
            // because this branch needs at least two songs.
            int newSong = songIndex;
            while (newSong == songIndex)
                newSong = new Random().nextInt(songs.size());
            songIndex=newSong;
        }
        // A new song must not start at the offset of the restored one.
        if (savedProgress != null)
            savedProgress.currentPosition = 0;
        sendPlayerUpdate();
        playEntryAt(null, -1);
    }

    /**
     * Pauses the player, then saves a snapshot of list, index, position, duration and mode to the
     * progress file so restoreSavedProgress can bring playback back later.
     */
    public static void pausePlayback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            MusicService.demoteFromForeground();
        isPlayingFlag = false;
        mediaPlayer.pause();
        sendPlayerUpdate();
        wasPaused = true;
        StoreMusicProgress store = new StoreMusicProgress();
        store.duration = mediaPlayer.getDuration();
        store.currentPosition = mediaPlayer.getCurrentPosition();
        store.holder.uri = currentUri;
        // Keeps the in-memory snapshot in step with the file so resuming from savedProgress uses
        // the pause point.
        if (savedProgress != null) {
            savedProgress.currentPosition = mediaPlayer.getCurrentPosition();
        }
        store.state = playerState;
        store.playedByUserHolder.uri = currentEntry != null ? currentEntry.getUri() : null;
        store.songPosition = songIndex;
        store.songs = songs;
        saveProgress(store);

        // On N and later the service was already demoted above, so the notification is only
        // posted; earlier versions go through the foreground start path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            showNotification(false);
        else showNotification(true);

    }

    /**
     * Seeks made before preparation are dropped, which is why the resume offset is also kept in
     * savedProgress and passed to startPlayback.
     */
    public static void seekTo (int position) {
        if (isPrepared)
            mediaPlayer.seekTo(position);
    }

    /**
     * One player for the whole process; its listeners and stream type are set in the static block
     * at the end of the class.
     */
    public static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Builds the three notification layouts from scratch on each call and stores the result in
     * notification. With foreground true it starts the service, whose onStartCommand calls this
     * again with false and passes the built notification to startForeground; with false it posts
     * the notification under id 1.
     */
    public static void showNotification(boolean foreground)
    {
        // When this returns early, notification keeps whatever was built last, and may be null;
        // onStartCommand handles that case.
        if (UiUtils.failIf(songs.size() == 0))
            return;
        if (UiUtils.failIf(songIndex == -1))
            return;

        mediaUiShown = true;

        final Song playSong = songs.get(songIndex);

        // statusBarViews and collapsedViews are the expanded and collapsed layouts used on N and
        // later; smallNotifViews is the single layout used below N.
        statusBarViews = new RemoteViews(AppContext.get().getPackageName(),
                R.layout.music_player_status_bar);

        smallNotifViews = new RemoteViews(AppContext.get().getPackageName(),
                R.layout.music_player_small_notif);

        collapsedViews = new RemoteViews(AppContext.get().getPackageName(),
                R.layout.music_player_status_bar_collapsed);

        // On O and later a builder must name a notification channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            notificationBuilder = new Notification.Builder(AppContext.get());
        else notificationBuilder = new Notification.Builder(AppContext.get(), "music_player_channel2");

        notificationManager = (NotificationManager)AppContext.get().getSystemService(NOTIFICATION_SERVICE);

        Intent notIntent = new Intent();
        notIntent.setComponent(DialogUtils.getLauncherComponent());
        statusBarViews.setTextViewText(R.id.title_notification, playSong.title);
        collapsedViews.setTextViewText(R.id.title_notification, playSong.title);
        smallNotifViews.setTextViewText(R.id.small_title_notification, playSong.title);

        Resources r = AppContext.get().getResources();
        // Converts dp to pixels for the current screen; at density 2.0, 100 dp gives 200 px, 26 dp
        // gives 52 px and 20 dp gives 40 px.
        int bigSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics()));
        int smallSize1 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, r.getDisplayMetrics()));
        int smallSize2 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics()));

        // The icons are drawn into bitmaps of the exact size and placed into the RemoteViews with
        // setImageViewBitmap.
        Bitmap albumNext = renderDrawable(nextIcon, smallSize1, smallSize1);
        Bitmap albumPrev = renderDrawable(previousIcon, smallSize1, smallSize1);

        Bitmap closeNext = renderDrawable(removeIcon, smallSize2, smallSize2);
        Bitmap smallNext = renderDrawable(nextIcon, smallSize2, smallSize2);
        Bitmap smallPrev = renderDrawable(previousIcon, smallSize2, smallSize2);
        Bitmap smallPlay = renderDrawable(playStandardIcon, smallSize2, smallSize2);
        Bitmap smallPause = renderDrawable(pauseStandardIcon, smallSize2, smallSize2);

        Bitmap bigPlay = renderDrawable(playIcon, bigSize, bigSize);
        Bitmap bigPause = renderDrawable(pauseIcon, bigSize, bigSize);

        // Tapping the notification opens the launcher component as a fresh task;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code.
        notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendInt = PendingIntent.getActivity(AppContext.get(), 0,
                notIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setContentIntent(pendInt);
        notificationBuilder.setSmallIcon(R.drawable.notification_icon);

        // On N and later the custom layouts sit inside the system decoration; only these versions
        // get the larger arrow icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            notificationBuilder.setCustomContentView(collapsedViews);
            notificationBuilder.setCustomBigContentView(statusBarViews);
            notificationBuilder.setStyle(new Notification.DecoratedCustomViewStyle());

            collapsedViews.setImageViewBitmap(R.id.status_bar_prev, albumPrev);
            collapsedViews.setImageViewBitmap(R.id.status_bar_next, albumNext);
            statusBarViews.setImageViewBitmap(R.id.status_bar_next, albumNext);
            statusBarViews.setImageViewBitmap(R.id.status_bar_prev, albumPrev);
        }
        else {
            notificationBuilder.setContent(smallNotifViews);

            smallNotifViews.setImageViewBitmap(R.id.small_status_bar_next, smallNext);
            smallNotifViews.setImageViewBitmap(R.id.small_status_bar_prev, smallPrev);
            smallNotifViews.setImageViewBitmap(R.id.remove_notification_music, closeNext);
        }

        // setOnlyAlertOnce keeps the frequent rebuilds on each play and pause from alerting again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("music_player_channel2");
            notificationBuilder.setOnlyAlertOnce(true);
        }
        else notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setContentTitle("");
        notificationBuilder.setContentText("");

        notification =  notificationBuilder.build();
        // On O and later the broadcast gets an explicit target class, because implicit broadcasts
        // no longer reach receivers declared in the manifest.
        Intent intent = new Intent("com.dalnevia.libfilemng.musicplayer.ACTION_NOTIFICATION_DISMISSED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            intent.setClass(AppContext.get(), MusicNotificationReceiver.class);
        }

        final PendingIntent dismissIntent = PendingIntent.getBroadcast(AppContext.get(),
                0, intent, 0);
        notificationBuilder.setDeleteIntent(dismissIntent);

        // The middle button shows pause while playing and play while paused, so it always shows
        // the action a tap will perform.
        if (isPlayingFlag) {
            smallNotifViews.setImageViewBitmap(R.id.small_status_bar_play, smallPause);
            statusBarViews.setImageViewBitmap(R.id.status_bar_play, bigPause);
            collapsedViews.setImageViewBitmap(R.id.status_bar_play, bigPause);
        }
        else {
            smallNotifViews.setImageViewBitmap(R.id.small_status_bar_play, smallPlay);
            statusBarViews.setImageViewBitmap(R.id.status_bar_play, bigPlay);
            collapsedViews.setImageViewBitmap(R.id.status_bar_play, bigPlay);
        }
        setClickIntents(statusBarViews, AppContext.get());
        setClickIntents(collapsedViews, AppContext.get());

        AppContext c = AppContext.get();
        // The small layout's buttons are wired with implicit broadcasts. Request code 0 is shared,
        // but the PendingIntents stay distinct because their actions differ.
        Intent previousIntent = new Intent("com.dalnevia.libfilemng.musicplayer.ACTION_PREVIOUS");
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(c, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotifViews.setOnClickPendingIntent(R.id.small_prev_layout, pendingIntent2);

        Intent nextIntent = new Intent("com.dalnevia.libfilemng.musicplayer.ACTION_NEXT");
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(c, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotifViews.setOnClickPendingIntent(R.id.small_next_layout, pendingIntent3);

        Intent rmIntent = new Intent("com.dalnevia.libfilemng.musicplayer.ACTION_PLAY_PAUSE");
        PendingIntent pendingIntent4 = PendingIntent.getBroadcast(c, 0, rmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotifViews.setOnClickPendingIntent(R.id.small_play_layout, pendingIntent4);

        Intent removeIntent = new Intent("com.dalnevia.libfilemng.musicplayer.ACTION_NOTIFICATION_DISMISSED");
        PendingIntent pendingIntent5 = PendingIntent.getBroadcast(c, 0, removeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotifViews.setOnClickPendingIntent(R.id.remove_notif_layout, pendingIntent5);


        // Both paths use id 1, the same id startForeground uses, so posting here updates the
        // foreground notification in place.
        if (foreground) {
            Intent serviceIntent = new Intent(AppContext.get(), MusicService.class);
            ContextCompat.startForegroundService(AppContext.get(), serviceIntent);
        }
        else
            notificationManager.notify(1, notification);
    }

    /**
     * Wires previous, next and play/pause on one of the N-and-later layouts; the targets are made
     * explicit on O and later for the same reason as the dismiss intent.
     */
    private static void setClickIntents(RemoteViews binder, Context c) {
        Intent previousIntent = new Intent("com.dalnevia.libfilemng.musicplayer.ACTION_PREVIOUS");
        Intent nextIntent = new Intent("com.dalnevia.libfilemng.musicplayer.ACTION_NEXT");
        Intent rmIntent = new Intent("com.dalnevia.libfilemng.musicplayer.ACTION_PLAY_PAUSE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            previousIntent.setClass(AppContext.get(), MusicNotificationReceiver.class);
            nextIntent.setClass(AppContext.get(), MusicNotificationReceiver.class);
            rmIntent.setClass(AppContext.get(), MusicNotificationReceiver.class);
        }

        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(c, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        binder.setOnClickPendingIntent(R.id.back_button_layout, pendingIntent2);

        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(c, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        binder.setOnClickPendingIntent(R.id.next_button_layout, pendingIntent3);

        PendingIntent pendingIntent4 = PendingIntent.getBroadcast(c, 0, rmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        binder.setOnClickPendingIntent(R.id.play_button_layout, pendingIntent4);
    }

    /**
     * Reached after startForegroundService from showNotification(true). On O and later
     * startForeground must follow that call promptly, so a bare notification is used when none
     * could be built, and the service is then released at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (instance != null)
            UiUtils.assertTrue(instance == this);
        instance = this;

        showNotification(false);

        if (notification == null) {
            UiUtils.reportError("Notification is null, songs: " + songs.size());
            Notification.Builder fallbackBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, "music_player_channel2")
                    : new Notification.Builder(this);
            startForeground(1, fallbackBuilder.setSmallIcon(R.drawable.notification_icon).build());
            releaseService();

        }
        else startForeground(1, notification);

        // Returns the default start mode of the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops the running service if there is one; it does not check the playing state, so callers
     * decide when the service is idle.
     */
    private static void stopSelfIfIdle() {
        if (instance != null){
            instance.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Ends the service: drops foreground status together with its notification, stops the player
     * below N, stops the service, and deletes the progress file and in-memory snapshot, so a later
     * restoreSavedProgress returns false.
     */
    public static void releaseService() {
        if (instance != null)
            instance.stopForeground(true);
        isPlayingFlag = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            mediaPlayer.stop();

        stopSelfIfIdle();
        instance = null;
        File file = new File(AppContext.get().getFilesDir().getAbsolutePath(), "musicProgressFCv2.srl");
        if (file.exists())
            file.delete();
        savedProgress = null;
    }

    /**
     * Loaded once when the class is initialized, so AppContext must be ready by then; the objects
     * are shared, and the tint set in the static block applies to every bitmap rendered from them.
     */
    static final Drawable playIcon = AppCompatDrawableManager.get().getDrawable(AppContext.get(), R.drawable.ic_play_circle_new);
    static final Drawable pauseIcon = AppCompatDrawableManager.get().getDrawable(AppContext.get(), R.drawable.ic_pause);
    static final Drawable nextIcon = AppCompatDrawableManager.get().getDrawable(AppContext.get(), R.drawable.ic_next_song);
    static final Drawable previousIcon = AppCompatDrawableManager.get().getDrawable(AppContext.get(), R.drawable.ic_previous_song);
    static final Drawable playStandardIcon = AppCompatDrawableManager.get().getDrawable(AppContext.get(), R.drawable.ic_play_standard);
    static final Drawable pauseStandardIcon = AppCompatDrawableManager.get().getDrawable(AppContext.get(), R.drawable.ic_pause_standard);
    static final Drawable removeIcon = AppCompatDrawableManager.get().getDrawable(AppContext.get(), R.drawable.ic_remove);

    private static Handler handler = new Handler();

    /**
     * UI listeners receive this local broadcast after any change of state or song.
     */
    public static void sendPlayerUpdate() {
        Intent intent = new Intent("ACTION_REFRESH_MEDIA_PLAYER_UI");
        LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(intent);
    }

    /**
     * Clearing playingUri and isPrepared makes the next playEntryAt load the data source again
     * instead of resuming.
     */
    public static void hideMediaPlayerUi() {
        playingUri = null;
        isPrepared = false;
        mediaUiShown = false;
        Intent intent = new Intent("ACTION_HIDE_MEDIA_PLAYER_UI");
        LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(intent);
    }

    /**
     * Renders at the given pixel size by setting the drawable's bounds before drawing; this
     * changes the bounds of the shared drawable on each call.
     */
    private static Bitmap renderDrawable(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns true in every case, which marks the error as handled so the completion listener is
     * not called for it. A direct request is reported and cleared without skipping; automatic
     * playback skips onward using the same errorSongIndex loop check as playEntryAt.
     */
    private static MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (isStopped)
                return true;

            if (currentEntry != null) {

                isPlayingFlag = false;
                Intent intent = new Intent("action_failed_attempt_to_play");
                Bundle b = new Bundle();
                b.putSerializable("first_attempt_broken_song", currentEntry);
                intent.putExtras(b);
                LocalBroadcastManager.getInstance(AppContext.get()).sendBroadcast(intent);
                currentEntry = null;
                return true;
            }

            if (errorSongIndex == -1)
                errorSongIndex = songIndex;
            else if(errorSongIndex == songIndex)
            {
                hideMediaPlayerUi();
                return true;
            }
            if (lastWasPrevious)
                playPrevious();
            else
                playNext();
            return true;
        }
    };

    /**
     * Decides what follows the end of a track. Example with three songs at index 2: INITIAL stops
     * and releases everything, SECOND calls playNext, which wraps to 0, and REPEAT loops the same
     * song. With a single song and no repeat it always stops.
     */
    private static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            final AudioManager audioManager = (AudioManager)AppContext.get().getSystemService(AUDIO_SERVICE);

            // An end reported at position 0 or less is ignored.
            if (!(mp.getCurrentPosition() > 0)) {
                return;
            }

            int lastSong = songs.size() - 1;

            if (playerState == StateMusicPlayer.REPEAT) {
                // repeat mode: loop the current song
                mp.setLooping(true);
                isPlayingFlag = true;
                audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                mp.start();
                sendPlayerUpdate();
            } else {
                mp.setLooping(false);
                currentEntry = null;
                boolean stopped = (songs.size() == 1) || ((playerState == StateMusicPlayer.INITIAL) && (songIndex == lastSong));

                if (stopped) {
                    isStopped = true;
                    isPlayingFlag = false;
                    // With no selection left, playEntryAt and showNotification do nothing until a
                    // new song is chosen.
                    songIndex = -1;
                    audioManager.abandonAudioFocus(audioFocusListener);
                    mp.stop();
                    if (notificationManager != null) {
                        notificationManager.cancel(1);
                    }
                    hideMediaPlayerUi();
                    releaseService();
                } else {
                    // Reset before moving on; playEntryAt sets the next data source on the idle
                    // player.
                    mp.reset();
                    playNext();
                }
            }
        }
    };

    /**
     * Starts playback at pos (or the current point when pos is negative). If the player is already
     * prepared the start runs at once; otherwise prepareAsync is called and the start runs from
     * the prepared callback.
     */
    private static void startPlayback(final int pos) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                isPrepared = true;
                // The listener is removed so a later preparation does not run this start again.
                mediaPlayer.setOnPreparedListener(null);
                isPlayingFlag = true;
                final AudioManager audioManager = (AudioManager) AppContext.get()
                        .getSystemService(Context.AUDIO_SERVICE);

                // Request audio focus for playback
                audioManager.requestAudioFocus(audioFocusListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
                // A player that is already playing restarts from 0 unless a position is given; a
                // paused player keeps its position when pos is -1.
                if (mediaPlayer.isPlaying())
                    mediaPlayer.seekTo(0);
                if (pos >= 0)
                    mediaPlayer.seekTo(pos);
                mediaPlayer.start();
                playbackStarted = true;

                // The restored offset is used up once playback starts, so later navigation begins
                // at 0.
                if (savedProgress != null) {
                    savedProgress.currentPosition = 0;
                }

                wasPaused = false;
                // Each start goes through the foreground path so the service holds foreground
                // status while audio plays.
                showNotification(true);

                Analytics.createEvent("play_audio").send();

                sendPlayerUpdate();
            }
        };

        if (isPrepared) {
            runnable.run();
            return;
        }

        isPrepared = false;

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                    }
                }.run();
            }
        });

        // prepareAsync throws when the player is not in a state that allows preparing; that
        // failure is passed to MusicPlayerLogic.onPrepareFailed instead of reaching the caller.
        try {
            mediaPlayer.prepareAsync();
        }
        catch (Exception e) {
            MusicPlayerLogic.onPrepareFailed();
            e.printStackTrace();
        }
    }

    /**
     * Focus loss codes are negative and gain codes are positive. A loss while the UI is shown
     * pauses and saves progress. A gain restarts the player only when wasPaused is false; because
     * pausePlayback sets wasPaused, a pause caused by losing focus also stays paused when focus
     * returns.
     */
    private static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange <= 0 && isMediaUiShown()) {
                isPlayingFlag = false;
                pausePlayback();
                showNotification(false);

            } else if (focusChange > 0 && wasPaused) {
                return;
            } else if (focusChange > 0 && !wasPaused) {
                isPlayingFlag = true;

                final AudioManager audioManager = (AudioManager) AppContext.get()
                        .getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(audioFocusListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);

                 mediaPlayer.start();
            }
        }
    };

    static {
        // Wires the shared player once per process, before any song is loaded.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        // tint the notification icons depending on the platform version
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            nextIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            previousIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            playStandardIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            pauseStandardIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            removeIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            nextIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            previousIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            playStandardIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            pauseStandardIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            removeIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    // Restores the saved player state; returns false only when no saved state exists
    public static synchronized boolean restoreSavedProgress(boolean startPlaying) {
        // A snapshot that fails to read still returns true; only a missing file gives false.
        boolean restored = true;
        File file = new File(AppContext.get().getFilesDir().getAbsolutePath(), "musicProgressFCv2.srl");
        CrashReporter.log("readStoredProgress, play: " + startPlaying + " file exists: " + file.exists());
        if (file.exists()) {
            ObjectInputStream read = null;
            try {
                read = new ObjectInputStream(new FileInputStream(
                        file));
                // setSongList resets songIndex to -1, so the saved index is applied after it.
                // mediaUiShown is set so focus loss can pause the restored session.
                savedProgress = (StoreMusicProgress) read.readObject();
                setSongList(savedProgress.songs, null);
                songIndex = savedProgress.songPosition;
                playerState = savedProgress.state;
                currentUri = savedProgress.holder.uri;
                mediaUiShown = true;

                // This seek has effect only if the player is already prepared; otherwise the
                // offset reaches the player through savedProgress in playEntryAt.
                seekTo(savedProgress.currentPosition);

                // The URI saved when the user last picked a song is turned into an entry on a
                // background executor and played at the saved offset; if the lookup throws or
                // returns null, nothing plays.
                if (startPlaying) {
                    new BackgroundTask () {

                        @Override
                        protected Object runInBackground() {
                            try {
                                return FileEntryFactory.createEntry(savedProgress.playedByUserHolder.uri, (String) null);
                            }
                            catch (Throwable t)
                            {
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            IListEntry le = (IListEntry)o;
                            if (le != null)
                                playEntryAt(le, savedProgress.currentPosition);
                        }
                    }.executeOnExecutor(DialogUtils.BACKGROUND_EXECUTOR);
                }
                CrashReporter.log("Success in readStoredProgress, songs size: " + (songs != null ? songs.size() : "NULL"));
            } catch (Exception e) {
                CrashReporter.log("Failed to readStoredProgress, songs size: " + (songs != null ? songs.size() : "NULL"));
                UiUtils.reportError(e);
            } finally {
                StreamUtils2.closeQuietly(read);
            }
        } else {
            restored = false;
        }
        return restored;
    }

    /**
     * Overwrites the progress file with the snapshot. Both this and the restore method are
     * synchronized on the class, so a read cannot overlap a write; a failure is logged and
     * reported, and the caller carries on.
     */
    private static synchronized void saveProgress(StoreMusicProgress progress) {
        CrashReporter.log("saveMusicProgress " + progress);
        ObjectOutputStream write = null;
        try {
            write = new ObjectOutputStream(new FileOutputStream(
                    new File(AppContext.get().getFilesDir().getAbsolutePath(), "musicProgressFCv2.srl")));
            write.writeObject(progress);
            write.flush();
            write.close();
            CrashReporter.log("Success in saveMusicProgress, songs size: " + (songs != null ? songs.size() : "NULL"));
        } catch (Exception e) {
            CrashReporter.log("Failed to saveMusicProgress, songs size: " + (songs != null ? songs.size() : "NULL"));
            UiUtils.reportError(e);
        }
    }

    /**
     * When the app's task is removed the service stops only if nothing is playing, so audio that
     * is playing continues.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        if (!isPlaying()) {
            stopSelfIfIdle();
        }
    }
}

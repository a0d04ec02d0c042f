package com.dalnevia.libfilemng.musicplayer;

import com.fenlerel.android.UriHolder;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The music player's state when it was paused, saved to a file so that the player can take it up
 * again (MusicService.restoreSavedProgress).
 */
public class StoreMusicProgress implements Serializable {
    private static final long serialVersionUID = 1L;

    public int duration;
    public int currentPosition;
    /** The uri the song list was set for. */
    public final UriHolder holder = new UriHolder();
    /** The song the user picked, if the playing one is. */
    public final UriHolder playedByUserHolder = new UriHolder();
    public MusicService.StateMusicPlayer state;
    public int songPosition;
    public ArrayList<Song> songs;

    @Override
    public String toString() {
        return "song " + songPosition + " of " + (songs != null ? songs.size() : 0) + " at " + currentPosition + "/" + duration;
    }
}

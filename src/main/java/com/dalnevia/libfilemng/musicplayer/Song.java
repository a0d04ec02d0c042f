package com.dalnevia.libfilemng.musicplayer;

import android.net.Uri;

import com.fenlerel.android.UriHolder;

import java.io.Serializable;

/**
 * A song of the music player's list: the title it shows and the file it plays. Kept with the
 * player's saved progress, so it is serializable.
 */
public class Song implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String title;
    public final UriHolder holder = new UriHolder();

    public Song(String title, Uri uri) {
        this.title = title;
        holder.uri = uri;
    }
}

/*
 * A parcelable pair of a display title and a URI, with the URI's path taken once in the
 * constructor. Only the title and the uri go into the parcel; createFromParcel rebuilds the object
 * through the constructor, so the path is computed again rather than stored.
 */
package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a location chain: the title shown for it and its URI.
 */
public class LocationInfo implements Parcelable {
    public final String title;
    public final Uri uri;
    /** The uri's path. */
    public final String path;

    public LocationInfo(String title, Uri uri) {
        this.title = title;
        this.uri = uri;
        // A null uri leaves the path null instead of failing.
        this.path = uri != null ? uri.getPath() : null;
    }

    public String getName() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<LocationInfo> CREATOR = new Creator<LocationInfo>() {
        @Override
        public LocationInfo createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order: the title string first, then the Uri.
            return new LocationInfo(in.readString(), (Uri) in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public LocationInfo[] newArray(int size) {
            return new LocationInfo[size];
        }
    };

    @Override
    public String toString() {
        return title + " " + uri;
    }
}

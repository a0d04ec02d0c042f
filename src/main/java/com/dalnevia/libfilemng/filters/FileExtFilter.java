package com.dalnevia.libfilemng.filters;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A filter on file extensions (lower case, without the dot). It travels in intents as its set of
 * extensions and comes back as a CustomFilesFilter with the same set.
 */
public abstract class FileExtFilter implements Parcelable, java.io.Serializable {

    /**
     * The extensions that pass; an empty set lets every name pass.
     */
    public abstract Set<String> getExtensions();

    /**
     * Greater than 0 when the name passes the filter.
     */
    public int matchScore(String name) {
        Set<String> exts = getExtensions();
        if (exts == null || exts.isEmpty())
            return 1;
        if (name == null)
            return 0;
        int dot = name.lastIndexOf('.');
        if (dot < 0)
            return 0;
        return exts.contains(name.substring(dot + 1).toLowerCase(Locale.ENGLISH)) ? 1 : 0;
    }

    static Set<String> setOf(String... exts) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(exts)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(new java.util.ArrayList<>(getExtensions()));
    }

    public static final Creator<FileExtFilter> CREATOR = new Creator<FileExtFilter>() {
        @Override
        public FileExtFilter createFromParcel(Parcel in) {
            java.util.ArrayList<String> exts = new java.util.ArrayList<>();
            in.readStringList(exts);
            return new CustomFilesFilter(new HashSet<>(exts));
        }

        @Override
        public FileExtFilter[] newArray(int size) {
            return new FileExtFilter[size];
        }
    };
}

package com.dalnevia.libfilemng.filters;

import android.os.Parcel;

import java.util.Collections;
import java.util.Set;

/**
 * Lets no file pass: folder choosers list files greyed out, so only folders can be opened.
 */
public class FalseFilter extends FileExtFilter {

    @Override
    public Set<String> getExtensions() {
        return Collections.emptySet();
    }

    @Override
    public int matchScore(String name) {
        return 0;
    }

    public static final Creator<FalseFilter> CREATOR = new Creator<FalseFilter>() {
        @Override
        public FalseFilter createFromParcel(Parcel in) {
            in.createStringArrayList();
            return new FalseFilter();
        }

        @Override
        public FalseFilter[] newArray(int size) {
            return new FalseFilter[size];
        }
    };
}

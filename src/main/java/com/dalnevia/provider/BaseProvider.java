/*
 * Base for content providers under the package's .dataprovider authority. It registers matches by
 * path depth and answers type and update with no result; subclasses supply the rest.
 */
package com.dalnevia.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;

/**
 * A provider at content://<package>.dataprovider/ whose uris are matched by their number of path
 * segments: one segment gives 65536, two 131072, three 196608.
 */
public abstract class BaseProvider extends ContentProvider {
    protected static final String TAG = "DataProvider";
    protected final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        String authority = getContext().getPackageName() + ".dataprovider";
        uriMatcher.addURI(authority, "*", 65536);
        uriMatcher.addURI(authority, "*/*", 131072);
        uriMatcher.addURI(authority, "*/*/*", 196608);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

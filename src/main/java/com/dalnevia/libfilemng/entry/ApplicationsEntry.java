/*
 * Presents an installed Android application as a list entry built from its ApplicationInfo. It
 * never acts as a folder, a hidden file or a symlink. The name, icon, size and description are
 * loaded on first request from the PackageManager or from the APK file and then cached in fields.
 * When the Uri constructor cannot find the package, it builds a placeholder ApplicationInfo
 * holding only the package name and an empty source path. The entry's URI is the package name
 * behind IListEntry.APPLICATION_URI_PREFIX, and it is also cached.
 */
package com.dalnevia.libfilemng.entry;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;
import java.io.InputStream;

public class ApplicationsEntry extends BaseEntry {

    private ApplicationInfo mApplicationInfo;
    /**
     * The value -1 marks the size as not yet computed.
     */
    private long mSize = -1;
    private Drawable mIcon;
    private String mAppName;
    private CharSequence mDescription;
    private Uri mRealUri;

    public ApplicationsEntry(ApplicationInfo appInfo) {
        mApplicationInfo = appInfo;
    }

    public ApplicationsEntry(Uri uri) {
        try {
            // The whole URI string is taken as the package name.
            final String packageName = uri.toString();
            mApplicationInfo = AppContext.get().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            String exceptionMessage = Log.getStackTraceString(e);
            new StringBuilder().append("ApplicationsEntry ").append(exceptionMessage);
            mApplicationInfo = new ApplicationInfo();
            mApplicationInfo.packageName = uri.toString();
            // An empty path gives no file, so getSize will report 0 for this placeholder.
            mApplicationInfo.publicSourceDir = "";
        }
    }

    @Override
    public final String getName() {
        if (mAppName == null) {
            mAppName = AppContext.get().getPackageManager().getApplicationLabel(mApplicationInfo).toString();
        }
        return mAppName;
    }

    @Override
    public final void release() {

    }

    @Override
    public final boolean isDirectory() {
        return false;
    }

    @Override
    public final long getSize() {
        if (mSize < 0) {
            final File publicSourceDir = new File(mApplicationInfo.publicSourceDir);
            // The size is the length of the public APK file; File.length returns 0 for a missing
            // path, and since 0 is not below zero, that result is cached as well.
            mSize = publicSourceDir.length();
        }

        return mSize;
    }

    @Override
    public final long getLastModified() {
        // No modification time is tracked, so 0 is always returned.
        return 0;
    }

    @Override
    public final Drawable getIconDrawable() {
        if (mIcon == null) {
            mIcon = AppContext.get().getPackageManager().getApplicationIcon(mApplicationInfo);
        }
        return mIcon;
    }

    @Override
    public final CharSequence getDescription() {
        if (mDescription == null) {
            try {
                final PackageInfo packageInfo = AppContext.get().getPackageManager().getPackageInfo(mApplicationInfo.packageName, 0);
                // The description is the package's version name; if the lookup fails or the name
                // is null, the field stays null and the lookup is tried again on the next call.
                mDescription = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                String errorMessage = Log.getStackTraceString(e);
                new StringBuilder().append("getDescription ").append(errorMessage);
            }
        }
        return mDescription;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final boolean isSymlink() {
        return false;
    }

    @Override
    public final boolean isReadOnly() {
        return false;
    }

    @Override
    public final InputStream openInputStream() {
        return null;
    }

    @Override
    public final String getUriString() {
        // The URI string is the bare package name, with no prefix.
        return mApplicationInfo.packageName;
    }

    @Override
    public final Uri getUri() {
        if (mRealUri == null) {
            // Built once from the prefix and package name, then reused on later calls.
            mRealUri = Uri.parse(IListEntry.APPLICATION_URI_PREFIX + getUriString());
        }
        return mRealUri;
    }

}

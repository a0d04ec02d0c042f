package com.dalnevia.office.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.office.FileSaver;

import java.io.File;

/**
 * A folder setting: the folder is picked in the file picker (started for result under the given
 * request code) and applied by the subclass.
 */
public abstract class FolderPreference {
    protected final Activity activity;
    private final int titleRes;
    private final int descriptionRes;
    private final int requestCode;
    private final FileExtFilter filter;

    protected FolderPreference(Activity activity, int titleRes, int descriptionRes, int requestCode, FileExtFilter filter) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.requestCode = requestCode;
        this.filter = filter;
    }

    public void chooseFolder(Uri current) {
        activity.startActivityForResult(createPickerIntent(current), requestCode);
    }

    /**
     * The picker shows the folder's title and description, and lists the files that the filter
     * lets through beside the folders.
     */
    protected Intent createPickerIntent(Uri defaultPath) {
        Intent intent = new Intent(activity, FileSaver.class);
        intent.putExtra("path", defaultPath);
        intent.putExtra("title", activity.getString(titleRes));
        intent.putExtra("description", activity.getString(descriptionRes));
        if (filter != null) {
            intent.putExtra("filter_visibility", (Parcelable) filter);
        }
        return intent;
    }

    public abstract void applyFolder(Uri folder);

    protected abstract void resetToDefault();

    protected final void setFolderPath(String path) {
        applyFolder(Uri.fromFile(new File(path)));
    }
}

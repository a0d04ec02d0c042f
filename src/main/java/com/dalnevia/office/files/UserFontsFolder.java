/*
 * Folder preference that selects the directory scanned for user fonts, on top of FolderPreference.
 * A picked folder's file path is handed to UserFontScanner. Reset restores the scanner's default
 * path, and the picker intent gets a title and a starting path.
 */
package com.dalnevia.office.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.android.AppContext;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.fonts.UserFontScanner;
import com.dalnevia.office.officeCommon.R;

import java.io.File;

public final class UserFontsFolder extends FolderPreference {
    public UserFontsFolder(Activity activity) {
        super(activity, R.string.pref_external_fonts_folder_title, R.string.user_fonts_folder_path_desc, 3, null);
    }

    public static Uri getScanFolderUri() {
        return Uri.parse("file://" + UserFontScanner.getScanFolderPath());
    }

    @Override
    public final void applyFolder(Uri path) {
        // Only file URIs are accepted; the assertion guards the conversion of the URI path into a
        // File.
        UiUtils.assertTrue("file".equals(path.getScheme()));
        UserFontScanner.changeScanFolder(new File(path.getPath()));
    }

    @Override
    protected final void resetToDefault() {
        // The default path goes through a file URI and back through getPath, so setFolderPath gets
        // a plain filesystem path.
        setFolderPath(Uri.parse("file://" + UserFontScanner.getDefaultScanFolderPath()).getPath());
    }

    @Override
    protected final Intent createPickerIntent(Uri defaultPath) {
        // The title and starting-path extras are added on top of whatever the base picker intent
        // already carries.
        Intent intent = super.createPickerIntent(defaultPath);
        intent.putExtra("title", AppContext.get().getString(R.string.pref_external_fonts_folder_title));
        intent.putExtra("path", defaultPath);
        return intent;
    }
}

package com.dalnevia.libfilemng.fragment.versions;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.filesList.IListEntry;
import com.fenlerel.android.AppContext;
import com.mb.login.LoginManager2;

/**
 * The earlier versions of a cloud file. The versions are kept by the cloud account service, so
 * they exist only for files of the signed-in account's cloud; this build reaches no such service
 * and tells the user that versions are not available.
 */
public class VersionsFragment {

    /**
     * A file (not a folder) in the cloud of a signed-in account.
     */
    public static boolean isSupported(IListEntry entry) {
        return entry != null && !entry.isDirectory() && FileEntryFactory.isCloudUri(entry.getUri())
            && LoginManager2.get(AppContext.get()).isLoggedIn();
    }

    public static void start(Activity activity, Uri uri) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, R.string.versions_not_available, Toast.LENGTH_SHORT).show();
    }
}

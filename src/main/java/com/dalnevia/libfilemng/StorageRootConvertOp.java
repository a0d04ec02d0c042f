/*
 * Storage-access operation that, when run, opens a given folder URI in the file browser and
 * reports the access status of that URI. The folder URI is kept in the inherited folder entry, and
 * the browser activity is held only in memory.
 */
package com.dalnevia.libfilemng;

import android.app.Activity;
import android.net.Uri;

import com.dalnevia.libfilemng.fragment.FragmentNavigator;
import com.dalnevia.libfilemng.safpermrequest.FolderAndEntriesSafOp;
import com.dalnevia.libfilemng.safpermrequest.SafStatus;
import com.dalnevia.libfilemng.safpermrequest.SafUtils;

public class StorageRootConvertOp
    extends FolderAndEntriesSafOp
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Marked transient, so it is null after deserialization, and execute then opens nothing.
     */
    private transient FileBrowserActivity browserActivity;
    
    public StorageRootConvertOp(Uri entryUri,
            FileBrowserActivity browserActivity) {
        super();
        this.folder.uri = entryUri;
        this.browserActivity = browserActivity;
    }

    @Override 
    protected final void execute(PendingOpActivity pendingOpActivity) {
        if (browserActivity != null) {
            // Navigates to the folder URI, passing null for both remaining arguments.
            FragmentNavigator.open(browserActivity, folder.uri, null, null);
        }
    }
    
    @Override
    public final SafStatus getSafStatus(Activity act) {
        // The access status is computed from the folder URI against the given activity, not
        // against browserActivity.
        return SafUtils.getStatus(folder.uri, act);
    }
}

package com.dalnevia.libfilemng.safpermrequest;

import android.app.Activity;

import com.fenlerel.android.UriHolder;
import com.dalnevia.office.filesList.IListEntry;

/**
 * A SAF operation on a folder and, optionally, entries in it. The folder's uri is converted to
 * its SAF form first when the folder needs it (prepareFolderUri).
 */
public abstract class FolderAndEntriesSafOp extends SafRequestOp {
    private static final long serialVersionUID = 1L;

    protected final UriHolder folder = new UriHolder();

    /**
     * The entries the op works on; not serialized with the op.
     */
    protected transient IListEntry[] entryArr;

    /**
     * Set by a prepareFolderUri that rewrote the folder uri to another location form.
     */
    protected boolean folderUriModified;

    @Override
    public SafStatus getSafStatus(Activity activity) {
        return SafUtils.getStatus(folder.uri, activity);
    }

    @Override
    protected final void prepare() {
        prepareFolderUri();
    }

    protected void prepareFolderUri() {
        if (needsConversionToSaf && folder.uri != null)
            folder.uri = convertToSafUri(folder.uri);
    }
}

package com.dalnevia.office.offline;

import android.net.Uri;

/**
 * A cloud file's local copy kept for offline use, and the cloud revision it was copied from.
 */
public final class OfflineRevision
{
    public final Uri localUri;
    public final String revision;

    public OfflineRevision(Uri localUri, String revision)
    {
        this.localUri = localUri;
        this.revision = revision;
    }
}

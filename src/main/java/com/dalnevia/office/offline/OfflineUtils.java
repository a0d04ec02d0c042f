package com.dalnevia.office.offline;

import com.fenlerel.connect.common.files.StreamStatus;

/**
 * Actions and states of files sent to the cloud in the background.
 */
public final class OfflineUtils {

    /** Opens the screen of uploads running in the background. */
    public static final String ACTION_BACKGROUND = "com.dalnevia.office.offline.ACTION_BACKGROUND";
    /** Opens the versions of a file whose upload ended with a versions conflict. */
    public static final String ACTION_FILE_VERSIONS = "com.dalnevia.office.offline.ACTION_FILE_VERSIONS";

    private OfflineUtils() {
    }

    /** The state an upload that ended with this error is in: canceled when it was interrupted. */
    public static StreamStatus getErrorStatus(Throwable error) {
        return error instanceof InterruptedException ? StreamStatus.canceled : StreamStatus.failed;
    }
}

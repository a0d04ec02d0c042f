package com.dalnevia.office.chat;

import android.content.Context;
import android.view.View;

import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.officeCommon.R;

/**
 * Public links to cloud files. A link is made by the cloud account service, which this build
 * does not reach, so every request ends in a "not available" message to the caller.
 */
public final class ShareLinkUtils {

    /**
     * Shows a message with an optional action (title of the action, and its click listener).
     */
    public interface MessageCallback {
        void showMessage(CharSequence title, CharSequence message, View.OnClickListener listener);
    }

    private ShareLinkUtils() {
    }

    public static void shareLink(Context context, IListEntry entry, MessageCallback callback) {
        if (context == null || callback == null) {
            return;
        }
        callback.showMessage(context.getString(R.string.share_link_not_available), null, null);
    }
}

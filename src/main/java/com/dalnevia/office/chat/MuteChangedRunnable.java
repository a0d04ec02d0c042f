package com.dalnevia.office.chat;

import android.content.Context;
import android.widget.Toast;

import com.fenlerel.connect.common.beans.GroupProfile;
import com.dalnevia.libfilemng.R;

/**
 * Run on the main thread once the service has muted or unmuted a chat: tells the user.
 */
final class MuteChangedRunnable implements Runnable {

    private final Context context;
    private final boolean mute;
    private final GroupProfile profile;

    MuteChangedRunnable(Context context, boolean mute, GroupProfile profile) {
        this.context = context;
        this.mute = mute;
        this.profile = profile;
    }

    @Override
    public void run() {
        String title = profile != null ? ChatActions.chatTitle(profile) : "";
        Toast.makeText(context, context.getString(mute ? R.string.chat_muted_msg : R.string.chat_unmuted_msg, title), Toast.LENGTH_SHORT).show();
    }
}

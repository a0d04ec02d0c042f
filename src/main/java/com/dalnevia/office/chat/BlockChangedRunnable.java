package com.dalnevia.office.chat;

import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.R;

/**
 * Run on the main thread once the service has blocked or unblocked a user: tells the user.
 */
final class BlockChangedRunnable implements Runnable {

    private final boolean block;
    private final String userName;

    BlockChangedRunnable(boolean block, String userName) {
        this.block = block;
        this.userName = userName;
    }

    @Override
    public void run() {
        AppContext context = AppContext.get();
        Toast.makeText(context, context.getString(block ? R.string.user_blocked_msg : R.string.user_unblocked_msg, userName), Toast.LENGTH_SHORT).show();
    }
}

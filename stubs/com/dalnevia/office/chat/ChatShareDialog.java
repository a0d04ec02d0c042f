package com.dalnevia.office.chat;

import android.app.AlertDialog;
import android.content.Context;

import com.fenlerel.connect.common.files.FileId;
import com.dalnevia.office.filesList.IListEntry;

/**
 * Chats stand-in: the "share in a chat" dialog. Chats need the cloud chat service, which is not
 * reachable here, so the dialog only names the file and closes.
 */
public class ChatShareDialog extends AlertDialog {
    public ChatShareDialog(Context context, IListEntry entry, FileId fileId) {
        super(context);
        setTitle(entry.getName());
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}

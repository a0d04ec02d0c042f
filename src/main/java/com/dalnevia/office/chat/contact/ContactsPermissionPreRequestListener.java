package com.dalnevia.office.chat.contact;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenlerel.PermissionRequester;
import com.fenlerel.PermissionResultCallback;
import com.fenlerel.RequestPermissionPrefsUtils;

/**
 * The answer to the dialog that explains why chats read the contacts: go on asks the system (and
 * remembers that the user was asked), not now answers "not granted".
 */
public class ContactsPermissionPreRequestListener implements DialogInterface.OnClickListener {
    private final PermissionResultCallback callback;
    private final PermissionRequester requester;

    public ContactsPermissionPreRequestListener(Activity activity, boolean fromChats, PermissionResultCallback callback, PermissionRequester requester) {
        this.callback = callback;
        this.requester = requester;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            RequestPermissionPrefsUtils.setAsked(RequestPermissionPrefsUtils.Key.ChatsAddContacts);
            requester.request();
        } else {
            callback.onPermissionResult(false);
        }
    }
}

package com.dalnevia.office.chat.fragment;

import android.content.DialogInterface;

import com.dalnevia.office.chat.contact.ContactItem;

/**
 * Leaves the picked person out of the device's contacts: the prompt just closes.
 */
final class ContactPromptNegativeListener implements DialogInterface.OnClickListener {
    ContactPromptNegativeListener(ContactSearchFragment fragment, ContactItem contact) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

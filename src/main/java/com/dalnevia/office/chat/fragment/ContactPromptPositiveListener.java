/*
 * Opens the device's new-contact screen, filled in with the picked row's name and with its details
 * as the e-mail address.
 */
package com.dalnevia.office.chat.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

import com.dalnevia.office.chat.contact.ContactItem;

/**
 * Adds the picked person to the device's contacts (the contacts app's new-contact screen).
 */
final class ContactPromptPositiveListener implements DialogInterface.OnClickListener {
    private final ContactSearchFragment fragment;
    private final ContactItem contact;

    ContactPromptPositiveListener(ContactSearchFragment fragment, ContactItem contact) {
        this.fragment = fragment;
        this.contact = contact;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION);
        insert.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // For a ContactResult the details are the account's id; for a group they are null, so then
        // no e-mail is filled in.
        insert.putExtra(ContactsContract.Intents.Insert.NAME, contact.getContactName());
        insert.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getContactDetails());
        try {
            // A fragment that is no longer attached has no activity, so nothing starts; on a
            // device without a contacts app the error is caught and nothing happens.
            if (fragment.getActivity() != null)
                fragment.getActivity().startActivity(insert);
        } catch (ActivityNotFoundException e) {
            // no contacts app: the person stays out of the contacts
        }
    }
}

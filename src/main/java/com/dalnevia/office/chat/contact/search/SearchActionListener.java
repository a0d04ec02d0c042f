package com.dalnevia.office.chat.contact.search;

import com.dalnevia.office.chat.contact.ContactItem;

/**
 * What the picker's own rows ask for.
 */
public interface SearchActionListener {
    void onRequestContactsPermission();

    void onInvite();

    void onInviteContact(ContactItem contact);
}

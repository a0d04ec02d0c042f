package com.dalnevia.office.chat.contact;

import com.fenlerel.connect.common.beans.ContactSearchSection;

import java.util.Collection;

/**
 * A row of the contact picker: a person, a group chat, or a row of the picker itself (a section
 * header, "invite", "syncing"). Its id is what selections are kept by.
 */
public abstract class ContactItem {
    public abstract String getId();

    /** The section of the search results it belongs to; null for the picker's own rows. */
    public abstract ContactSearchSection getSection();

    public abstract boolean isSelectable();

    /** The accounts a chat with this row goes to. */
    public abstract Collection<String> getUserIds();

    /** The chat this row already has, or -1. */
    public abstract long getChatId();

    /** The names of the people of the chat. */
    public abstract Collection<String> getGroupInfo();

    public abstract String getContactName();

    /** An address or number of the person, for an invitation. */
    public abstract String getContactDetails();
}

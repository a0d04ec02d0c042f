package com.dalnevia.office.chat.contact.search;

import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.chat.contact.ContactItem;
import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ContactSearchSection;

import java.util.Collection;
import java.util.Collections;

/**
 * A person found by the contact search (an account of the cloud), or one of the picker's own rows
 * (an id of SearchItem and a label).
 */
public class ContactResult extends ContactItem {
    public final String id;
    public final String label;
    public final AccountProfile account;
    private final ContactSearchSection section;
    /** The personal chat with the person, or -1 when there is none yet. */
    public long groupId = -1L;
    /** Whether a click is taken by the row itself (and not a selection). */
    public boolean consumeClickEvents;

    public ContactResult(AccountProfile account, ContactSearchSection section) {
        this.id = account.getId();
        this.label = ChatActions.displayName(account);
        this.account = account;
        this.section = section;
    }

    public ContactResult(String id, String label) {
        this.id = id;
        this.label = label;
        this.account = null;
        this.section = null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ContactSearchSection getSection() {
        return section;
    }

    @Override
    public boolean isSelectable() {
        return account != null || SearchItem.isAction(id);
    }

    @Override
    public Collection<String> getUserIds() {
        return Collections.singleton(id);
    }

    @Override
    public long getChatId() {
        return groupId;
    }

    @Override
    public Collection<String> getGroupInfo() {
        return Collections.singletonList(label);
    }

    @Override
    public String getContactName() {
        return label;
    }

    @Override
    public String getContactDetails() {
        return account != null ? account.getId() : null;
    }
}

/*
 * A group row in the picker, either a chat found by the search or the group being put together,
 * whose user ids and fallback name come from the contacts added to it. A negative id marks the
 * group being put together and turns into the fixed GROUP_ID row id, so the picker can find and
 * select it like any other row.
 */
package com.dalnevia.office.chat.contact.search;

import com.dalnevia.office.chat.contact.ContactItem;
import com.fenlerel.connect.common.beans.ContactSearchSection;
import com.fenlerel.connect.common.beans.GroupProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A group chat found by the search, or the group being put together in the picker (its contacts).
 */
public class GroupResult extends ContactItem {
    public final long _id;
    public final List<ContactItem> _contacts = new ArrayList<>();
    private final String name;
    private final int memberCount;

    public GroupResult(long id, int memberCount, String name, GroupProfile group, ContactSearchSection section) {
        this._id = id;
        this.memberCount = memberCount;
        this.name = name;
    }

    public void addContact(ContactResult contact) {
        _contacts.add(contact);
    }

    @Override
    public String getId() {
        return _id < 0 ? SearchItem.GROUP_ID : String.valueOf(_id);
    }

    @Override
    public ContactSearchSection getSection() {
        return ContactSearchSection.groups;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public Collection<String> getUserIds() {
        // Merges the user ids of all contacts in the order they were added; the set drops
        // duplicates, so a person added twice counts once.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (ContactItem contact : _contacts)
            ids.addAll(contact.getUserIds());
        return ids;
    }

    @Override
    public long getChatId() {
        return _id;
    }

    @Override
    public Collection<String> getGroupInfo() {
        List<String> names = new ArrayList<>();
        for (ContactItem contact : _contacts)
            names.add(contact.getContactName());
        return names;
    }

    @Override
    public String getContactName() {
        // A name from the server wins. Otherwise the name is built from the members: contacts Ann
        // and Bob give "Ann, Bob", and a group with no contacts gives an empty string.
        if (name != null)
            return name;
        return android.text.TextUtils.join(", ", getGroupInfo());
    }

    @Override
    public String getContactDetails() {
        return null;
    }

    public int getMemberCount() {
        return memberCount;
    }
}

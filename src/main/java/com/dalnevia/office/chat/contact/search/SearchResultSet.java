package com.dalnevia.office.chat.contact.search;

import com.dalnevia.office.chat.contact.ContactItem;

import java.util.List;

/**
 * One page of the contact search: its rows and its number (0: the first page, and all there is).
 */
public class SearchResultSet {
    public final int page;
    private final List<ContactItem> items;

    public SearchResultSet(int page, List<ContactItem> items) {
        this.page = page;
        this.items = items;
    }

    public List<ContactItem> getItems() {
        return items;
    }
}

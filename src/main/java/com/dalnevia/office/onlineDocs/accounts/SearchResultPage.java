package com.dalnevia.office.onlineDocs.accounts;

import com.dalnevia.office.filesList.IListEntry;

import java.util.List;

/**
 * One page of a search on a cloud account: its entries, and the token of the next page (null on
 * the last page).
 */
public class SearchResultPage {
    public final List<IListEntry> entries;
    public final Object nextPageToken;

    public SearchResultPage(List<IListEntry> entries, Object nextPageToken) {
        this.entries = entries;
        this.nextPageToken = nextPageToken;
    }
}

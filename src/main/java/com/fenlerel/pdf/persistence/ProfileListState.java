package com.fenlerel.pdf.persistence;

import com.fenlerel.pdf.content.ContentConstants.ContentProfileType;

/**
 * Which content profiles a list shows: a name filter, a type and an order.
 */
public class ProfileListState {

    public String filterText = "";
    public ContentProfileType type = ContentProfileType.UNKNOWN;
    public PDFPersistenceMgr.ContentProfileListSortBy sortBy = PDFPersistenceMgr.ContentProfileListSortBy.ACCESS_TIME;
    public PDFPersistenceMgr.SortOrder sortOrder = PDFPersistenceMgr.SortOrder.DESC;

    public ProfileListState() {
    }

    /** The state a list saved in its instance state. */
    public ProfileListState(android.os.Bundle saved) {
        sortBy = PDFPersistenceMgr.ContentProfileListSortBy.values()[saved.getInt("CONTENT_PROFILE_LIST_SORT_BY")];
        sortOrder = PDFPersistenceMgr.SortOrder.values()[saved.getInt("CONTENT_PROFILE_LIST_SORT_ORDER")];
        filterText = saved.getString("CONTENT_PROFILE_LIST_FILTER_TEXT");
        type = ContentProfileType.fromPersistent(saved.getInt("CONTENT_PROFILE_LIST_TYPE"));
    }
}

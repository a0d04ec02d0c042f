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
}

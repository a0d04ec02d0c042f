package com.dalnevia.libfilemng.fragment.deepsearch;

import com.dalnevia.libfilemng.fragment.base.ListingRequest;

/**
 * A search's request: the text the names are searched for (null or empty: no search).
 */
public class DeepSearchState extends ListingRequest {
    public String query;
}

package com.dalnevia.office.ui;

/**
 * What the search bar tells the editor: the text typed, next, previous and closing.
 */
public interface SearchCallback
{
    void onQueryChanged(String query);

    void findNext(String query);

    void findPrevious(String query);

    void onSearchClosed();
}

package com.dalnevia.office.powerpoint.search;

import com.dalnevia.office.util.SearchResultInfo;

import org.apache.poi.hslf.model.TextShape;

/** Hears where a search found its match: in a slide's notes, or on the slide. */
public interface SearchResultListener
{
    /** The match is in the notes' text shape. */
    void onNotesMatch(TextShape notes, SearchResultInfo info);

    /** Whether the notes show a match. */
    void setNotesHighlighted(boolean highlighted);
}

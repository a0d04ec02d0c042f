package com.dalnevia.office.util;

/** What a search step did besides finding its match. */
public final class SearchResultInfo
{
    /** The match is on another page (slide) than the one shown before. */
    public boolean slideChanged;
}

package com.dalnevia.libfilemng.fragment.base;

/**
 * What a listing is asked for. The plain request lists the whole location; subclasses (a search's
 * query) narrow it.
 */
public class ListingRequest {
}

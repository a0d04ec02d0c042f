package com.dalnevia.office;

/**
 * Online help stand-in: the help pages are on the maker's web site, which this build does not
 * name, so no page has an address (null).
 */
public final class HelpUrls {

    private HelpUrls() {
    }

    /** The address of the help page with this file name: none here. */
    public static String getUrl(String pageName) {
        return null;
    }
}

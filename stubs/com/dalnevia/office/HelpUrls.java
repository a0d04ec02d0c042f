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

    /** An intent that shows the help page with this file name, or null where it has no address. */
    public static android.content.Intent getHelpIntent(String pageName) {
        String url = getUrl(pageName);
        return url == null ? null : new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
    }
}

package com.dalnevia.office;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * Switches for the collaboration features. The home screen's Cloud/Home/Chats navigation is on
 * unless the "collaboration_enabled" setting turns it off; Cloud and Chats themselves ask for a
 * sign-in first. Sharing files and share links need the cloud account service, which this build
 * does not reach, so they are off.
 */
public final class CollaborationSettings {
    private static final PreferenceFactory prefs = PreferenceFactory.get("filebrowser_settings");

    private CollaborationSettings() {
    }

    public static boolean isEnabled() {
        return prefs.getBoolean("collaboration_enabled", true);
    }

    public static boolean isCollaborationEnabled() {
        return isEnabled();
    }

    public static boolean isCloudEnabled() {
        return isEnabled();
    }

    public static boolean isChatsEnabled() {
        return isEnabled();
    }

    /**
     * With collaboration on, the drawer leaves Cloud, Home and Chats to the bottom navigation.
     */
    public static boolean useCloudRoot() {
        return isEnabled();
    }

    public static boolean isSharingEnabled() {
        return false;
    }

    public static boolean isShareLinkEnabled() {
        return false;
    }

    /**
     * Gives the entries the shared state known for the same files in sources (favourites when
     * fromFavorites). The shared state comes from the cloud account service; with sharing off there
     * is none to apply.
     */
    public static void applySharedInfo(java.util.List<com.dalnevia.office.filesList.IListEntry> entries,
            java.util.List<com.dalnevia.office.filesList.IListEntry> sources, boolean fromFavorites) {
        if (!isSharingEnabled()) {
            return;
        }
    }

    /**
     * The cloud account an "account://" uri belongs to (the signed-in account for the suite's
     * cloud), or null.
     */
    public static com.dalnevia.office.onlineDocs.accounts.BaseAccount getAccount(android.net.Uri uri) {
        return (com.dalnevia.office.onlineDocs.accounts.BaseAccount) com.dalnevia.libfilemng.FileEntryFactory.getAccountOperations().findAccountImpl(uri);
    }

    /** The user an "account://" uri's account belongs to (its first path segment), or null. */
    public static String getAccountName(android.net.Uri uri) {
        if (uri == null || !"account".equals(uri.getScheme()) || uri.getPathSegments().isEmpty())
            return null;
        return uri.getPathSegments().get(0);
    }

    /**
     * How the account's storage treats names: 0 like local storage (case-insensitive, no account),
     * 1 case-sensitive, 2 several files of the same name allowed (Google Drive).
     */
    public static int getAccountType(com.dalnevia.office.onlineDocs.accounts.BaseAccount account) {
        if (account == null)
            return 0;
        return account.getType() == com.dalnevia.office.onlineDocs.AccountType.Google ? 2 : 1;
    }

    /**
     * The entries of the cloud accounts the user added; refresh reads them again. No cloud
     * account can be added in this build yet, so there are none.
     */
    public static java.util.List<com.dalnevia.office.filesList.IListEntry> getCloudEntries(boolean refresh) {
        return new java.util.ArrayList<>();
    }

    /** The entries of the cloud folder as last listed and kept; null when none are kept. */
    public static com.dalnevia.office.filesList.IListEntry[] getCachedEntries(android.net.Uri folder) {
        return null;
    }
}

package com.dalnevia.office;

/**
 * Switches for the collaboration features (chats, shared files, share links). They all need the
 * cloud account service, which this build does not reach, so they are off.
 */
public final class CollaborationSettings {
    private CollaborationSettings() {
    }

    public static boolean isEnabled() {
        return false;
    }

    public static boolean isCollaborationEnabled() {
        return isEnabled();
    }

    public static boolean isSharingEnabled() {
        return isEnabled();
    }

    public static boolean isShareLinkEnabled() {
        return isEnabled();
    }
}

package com.fenlerel.config.remote;

import com.fenlerel.config.RemoteConfig;

/**
 * Remote config stand-in: values set at the config server for invitations. No server here, so each
 * is its default.
 */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    /** The link that invitation parameters are appended to; by default the cloud server's. */
    public static String getInviteLinkBase() {
        return RemoteConfig.getString("inviteFriendsDynamicLink",
                com.fenlerel.connect.client.connect.ConnectEndpoints.getServerUrl() + "/invite?collaborationinvite=");
    }
}

package com.fenlerel.features.app;

/**
 * Which optional parts of the app this build has. Chats need the account server, which this build
 * has not, so they are off.
 */
public final class FeatureSettings
    {
    private static final FeatureSettings SETTINGS = new FeatureSettings(false);

    private final boolean chatsEnabled;

    private FeatureSettings(boolean chatsEnabled)
        {
        this.chatsEnabled = chatsEnabled;
        }

    public static FeatureSettings getSettings()
        {
        return SETTINGS;
        }

    public static boolean isChatsEnabled()
        {
        return SETTINGS.chatsEnabled;
        }
    }

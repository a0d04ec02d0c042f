package com.fenlerel.banderol;

/**
 * A message that can show in the banderol (the agitation bar across the top of a screen): its
 * text, its action button and colours.
 */
public interface BanderolMessage {

    String getAgitationBarMessage();

    /** The text of the action button. */
    String getBanderolCTA();

    /** "#rrggbb" or null for the default. */
    String getBanderolBackgroundColor();

    /** "#rrggbb" or null for the default. */
    String getBanderolTextColor();

    /** Whether acting on it opens the app through the splash screen. */
    boolean showSplash();
}

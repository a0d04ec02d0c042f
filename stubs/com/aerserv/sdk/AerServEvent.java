package com.aerserv.sdk;

/**
 * Stand-in of the mediation SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public enum AerServEvent {
    AD_CLICKED, AD_IMPRESSION
}

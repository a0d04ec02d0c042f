package com.fenlerel.ads;

/**
 * An app promoted in the drawer's monetization block in place of an ad.
 */
public class AdPromo {
}

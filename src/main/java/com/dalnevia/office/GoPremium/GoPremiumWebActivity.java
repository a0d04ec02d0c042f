package com.dalnevia.office.GoPremium;

/**
 * The Go Premium screen most entry points open. Its offer page would come from the maker's web
 * server, which is not part of this build, so it shows the plain screen of GoPremiumActivity
 * (prices and buy buttons from the store).
 */
public class GoPremiumWebActivity extends GoPremiumActivity
    {
    }

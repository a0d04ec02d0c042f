package com.dalnevia.office.GoPremium;

import android.content.Intent;

import com.fenlerel.registration2.PriceRequests.RequestExtra;

/**
 * What the Go Premium screen asks of a store: prices, purchases of the three periods, and the
 * store's answer to its buy screen.
 */
public interface PurchaseHandler
    {
    void requestPrices(RequestExtra requestExtra);

    void onPriceRequestFinished();

    void startBuyOneTime(RequestExtra requestExtra);

    void startBuyMonth(RequestExtra requestExtra);

    void startBuyYear(RequestExtra requestExtra);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** The licence has been raised by a purchase: the purchase session is over. */
    void onLicenseUpgraded();
    }

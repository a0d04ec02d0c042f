package com.dalnevia.office.GoPremium;

import android.content.Intent;

import com.fenlerel.android.AppContext;
import com.fenlerel.registration2.Billing;
import com.fenlerel.registration2.GooglePlayBilling;
import com.fenlerel.registration2.PriceRequests;
import com.fenlerel.registration2.PriceRequests.RequestExtra;

/**
 * The Go Premium screen's store: Google Play in-app billing (GooglePlayBilling). Prices come from a
 * product details query and go to the screen's price listener on the main thread; a purchase buys
 * the price the screen shows for the period, and the store's answer reaches the screen through
 * Billing.Callback (requestFinished).
 */
public class InAppPurchaseHandler implements PurchaseHandler
    {
    /** Request code of the store's buy screen. */
    static final int REQUEST_CODE_PURCHASE = 0x6f1;

    private final GoPremium activity;
    private Billing purchase;

    public InAppPurchaseHandler(GoPremium activity)
        {
        this.activity = activity;
        }

    @Override
    public void requestPrices(RequestExtra requestExtra)
        {
        PriceRequests.PriceListener listener = activity.getPriceListener();
        listener.setStartTime(System.currentTimeMillis());
        new GooglePlayBilling(activity, 0, 3, new PriceProgress(listener), new Billing.Request(null), null);
        }

    @Override
    public void onPriceRequestFinished()
        {
        }

    @Override
    public void startBuyOneTime(RequestExtra requestExtra)
        {
        buy(activity.getPriceOneTime());
        }

    @Override
    public void startBuyMonth(RequestExtra requestExtra)
        {
        buy(activity.getPriceMonthly());
        }

    @Override
    public void startBuyYear(RequestExtra requestExtra)
        {
        buy(activity.getPriceYearly());
        }

    /** Without a price for the period there is nothing to buy. */
    private void buy(PriceRequests.Price price)
        {
        if (price == null)
            return;
        purchase = GooglePlayBilling.purchase(activity, REQUEST_CODE_PURCHASE, activity, new Billing.Request(null), price);
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if (requestCode == REQUEST_CODE_PURCHASE && purchase != null)
            {
            Billing b = purchase;
            purchase = null;
            b.onActivityResult(resultCode, data);
            }
        }

    @Override
    public void onLicenseUpgraded()
        {
        if (purchase != null)
            {
            purchase.disconnect();
            purchase = null;
            }
        }

    /** Passes a price query's outcome to the screen, on the main thread. */
    private static final class PriceProgress implements Billing.ProgressListener
        {
        private final PriceRequests.PriceListener listener;

        PriceProgress(PriceRequests.PriceListener listener)
            {
            this.listener = listener;
            }

        @Override
        public void reportTiming(long millis)
            {
            }

        @Override
        public void reportEmpty()
            {
            AppContext.handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    listener.onPricesFailed();
                    }
                });
            }

        @Override
        public void reportResult(Billing.Result result)
            {
            final PriceRequests.PriceResult prices = new PriceRequests.PriceResult();
            prices.monthly = PriceRequests.Price.from(result.monthly);
            prices.yearly = PriceRequests.Price.from(result.yearly);
            prices.oneTime = PriceRequests.Price.from(result.oneOff);
            AppContext.handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    listener.onPricesLoaded(prices);
                    }
                });
            }
        }
    }

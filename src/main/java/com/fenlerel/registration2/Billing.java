package com.fenlerel.registration2;

import android.content.Intent;

import java.util.Locale;

/**
 * A store's purchase session (see GooglePlayBilling): the result of the store's buy screen comes
 * back through {@link #onActivityResult}, and {@link #disconnect()} ends the session.
 */
public interface Billing
    {
    void onActivityResult(int resultCode, Intent data);

    void disconnect();

    /** Receives the store's response code: 0 bought, 6 error, 7 owned already, 8 nothing owned. */
    interface Callback
        {
        void requestFinished(int status);
        }

    /** Receives the outcome of a product details (price) query. */
    interface ProgressListener
        {
        void reportTiming(long millis);

        void reportEmpty();

        void reportResult(Result result);
        }

    /** What a price query asks for: the product, or null for the catalogue's default. */
    class Request
        {
        public ProductCatalog.ProductInfo info;

        public Request(ProductCatalog.ProductInfo info)
            {
            this.info = info;
            }
        }

    /** The store items a price query found; absent ones stay null. */
    class Result
        {
        public Item monthly;
        public Item yearly;
        public Item oneOff;
        public Item protectOneOff;
        }

    /** A store item with its price. The period is one of the PERIOD_ constants. */
    class Item
        {
        public static final int PERIOD_MONTHLY = 0;
        public static final int PERIOD_YEARLY = 1;
        public static final int PERIOD_ONE_OFF = 2;
        public static final int PERIOD_PROTECT_ONE_OFF = 3;

        public final double price;
        public final String currency;
        public final String itemId;
        public final int period;

        public Item(Double price, String currency, String itemId, int period)
            {
            this.price = price != null ? price : 0.0;
            this.currency = currency;
            this.itemId = itemId;
            this.period = period;
            }

        public static Item yearly(Double price, String currency, String itemId)
            {
            return new Item(price, currency, itemId, PERIOD_YEARLY);
            }

        public static Item oneOff(Double price, String currency, String itemId)
            {
            return new Item(price, currency, itemId, PERIOD_ONE_OFF);
            }

        public boolean isMonthly()
            {
            return period == PERIOD_MONTHLY;
            }

        public boolean isYearly()
            {
            return period == PERIOD_YEARLY;
            }

        public boolean isOneOff()
            {
            return period == PERIOD_ONE_OFF || period == PERIOD_PROTECT_ONE_OFF;
            }

        @Override
        public String toString()
            {
            return String.format(Locale.US, "%s %.2f %s", itemId, price, currency);
            }
        }
    }

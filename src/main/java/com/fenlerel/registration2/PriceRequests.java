package com.fenlerel.registration2;

import com.mb.mon.GoPremiumTracking;

/**
 * Price requests of the Go Premium screens: what a request carries ({@link RequestExtra}), the
 * prices that come back ({@link PriceResult}, {@link Price}) and who hears of them.
 */
public final class PriceRequests
    {
    private PriceRequests()
        {
        }

    public interface PriceListener
        {
        void setStartTime(long startTime);

        void onPricesFailed();

        void onPricesLoaded(PriceResult result);
        }

    /** A store item's price; the period follows from the item id (".monthly", ".yearly"). */
    public static class Price extends Billing.Item
        {
        public Price(double price, String currency, String itemId, int period)
            {
            super(price, currency, itemId, period);
            }

        public static Price create(double price, String currency, String itemId)
            {
            int period = PERIOD_ONE_OFF;
            if (itemId != null && itemId.endsWith(".monthly"))
                period = PERIOD_MONTHLY;
            else if (itemId != null && itemId.endsWith(".yearly"))
                period = PERIOD_YEARLY;
            return new Price(price, currency, itemId, period);
            }

        public static Price from(Billing.Item item)
            {
            return item == null ? null : new Price(item.price, item.currency, item.itemId, item.period);
            }

        public boolean isOneTime()
            {
            return isOneOff();
            }
        }

    /** The prices found; absent ones stay null. */
    public static class PriceResult
        {
        public Price monthly;
        public Price yearly;
        public Price oneTime;
        }

    /** A product to ask prices for or to buy. */
    public static class Product
        {
        public final String id;

        public Product(String id)
            {
            this.id = id;
            }
        }

    /** What a price request or purchase carries besides the product: where it came from, the licence then. */
    public static class RequestExtra
        {
        public String promoName;
        public String licenseLevelName;
        public boolean isTrial;
        public GoPremiumTracking.Source source = GoPremiumTracking.Source.GO_PREMIUM;
        public Product product = new Product(ProductCatalog.PREMIUM_BASE_ID);
        }
    }

package com.fenlerel.registration2;

/**
 * The products on sale: a product has a base store id (items are the base id plus ".monthly",
 * ".yearly" or ".oneoff") and a type saying which of those items are offered.
 */
public final class ProductCatalog
    {
    /** Base id of the premium product; store items and purchases are recognised by this prefix. */
    public static final String PREMIUM_BASE_ID = "com.dalnevia.office.premium";

    private ProductCatalog()
        {
        }

    /**
     * A product. type: 1 one-off, 2 yearly, 3 yearly and monthly, 4 monthly, 5 one-off and yearly,
     * 6 one-off and monthly, 7 all three. protectId, when set, names an extra one-off item.
     */
    public static final class ProductInfo
        {
        public final String baseId;
        public final int type;
        public final String protectId;

        public ProductInfo(String baseId, int type, String protectId)
            {
            this.baseId = baseId;
            this.type = type;
            this.protectId = protectId;
            }

        /** Premium with all three items. */
        public static ProductInfo defaults()
            {
            return new ProductInfo(PREMIUM_BASE_ID, 7, null);
            }
        }

    /** The product a request is for; the default product when the request names none. */
    public static Object lookup(boolean subscriptions, Billing.Request request)
        {
        if (request != null && request.info != null)
            return request.info;
        return ProductInfo.defaults();
        }
    }

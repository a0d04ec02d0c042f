/*
 * Shared string keys and default values. Most are names of preference stores and their entries,
 * covering device profile, in-app purchase, collaboration and messaging-token data. There is also
 * a country and language fallback.
 */
package com.fenlerel.connect.common.util;

public class Constants {
    /**
     * Lower-case placeholder for an unknown country. LANG_NORM_DEFAULT matches the en_US example
     * given for the lang request header.
     */
    public final static String COUNTRY_UNKNOWN = "zz"; //ISO-3166 Alpha-2 Code
    public static final String LANG_NORM_DEFAULT = "en_US";

    public static final String IS_COLLABORATION_ENABLED = "isCollaborationEnabled";
    public static final String EXCEL_SETTINGS = "excel_settings";
    public static final int FORCE_UPDATE = -1;

    /**
     * Same prefix as the PUSH_TOKEN example in ApiHeaders, marking ids of that form.
     */
    public static final String FAKE_DEVICE_ID_PREFIX = "msc://";

    /**
     * Key names for fields of an in-app purchase record: purchase time, order id and purchase
     * token.
     */
    public static final String USER_PREMIUM_INAPP_PURCHASE_TIME = "purchaseTime";
    public static final String USER_PREMIUM_INAPP_ORDER_ID = "orderId";
    public static final String USER_PREMIUM_INAPP_PURCHASE_TOKEN = "purchaseToken";

    public static final String USER_PREMIUM_INAPP_ITEM = "InAppItem";
    public static final String DEVICE_PROFILE_INFO = "DeviceProfileInfo";
    public static final String DEVICE_LAST_PREMIUM_INAPP_ITEM = "LastInAppItem";
    public static final String DEVICE_LAST_LICENSE_PREKEY = "LastLicense";
    public static final String DEVICE_PROFILE_PREFERENCES = "DeviceProfilePreferences";
    public static final String DEVICE_PROFILE_PING_PREFKEY = "DeviceProfilePing";
    public static final String DEVICE_PROFILE_UPDATED_PREFKEY = "DeviceProfileUpdated";
    public static final String COLLABORATION_PREFERENCES = "CollaborationPreferences";

    public static final String DEVICE_APPS_UPDATED_PREFKEY = "DeviceAppsUpdated";

    public static final String DEVICE_ID_PREFKEY = "DeviceId";
    public static final String DEVICE_ID_REGISTRATION_PREFSNAME = "DeviceIdRegistration";

    public static final String ACCOUNT_ID = "AccountId";

    public static final String NOTIFICATION_APP_NAME = "notification";

    public static final String ENABLE_FC_SYNC_IN_OS = "EnableFCSyncInOS";
    public static final String ENABLE_OS_SYNC_IN_FC = "EnableOSSyncInFC";

    /**
     * Name of a preference store, plus the keys for the messaging token, the sender id and the
     * last token sent.
     */
    public static final String FIREBASE_PREFERENCES = "FirebasePreferences";
    public static final String FIREBASE_MESSAGES_TOKEN = "FirebaseMessagesToken";
    public static final String FIREBASE_MESSAGES_SENDER_ID = "FirebaseMessagesSenderId";
    public static final String FIREBASE_LAST_SENT_TOKEN = "FirebaseLastSentToken";

}

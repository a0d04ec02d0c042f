package com.mb.mon;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.android.AppContext;

/**
 * Billing/promo stand-in: the monetization switches a remote config would set. Here there is no
 * store and no promo server: in-app purchase and partner promos are off, file management is on,
 * and the action bar offers the upgrade.
 */
public final class MonetizationUtils
    {
    private MonetizationUtils()
        {
        }

    /** Partner promotions by name: none is on. */
    public static boolean isEnabled(String feature)
        {
        return false;
        }

    /**
     * Whether a message's conditions on the user's other platforms hold. The server would tell which
     * platforms the user used; there is none here, so no platform counts as used: conditions that
     * need one fail, the others hold.
     */
    public static boolean isPlatformUsageValid(String trackingID, String disableWhenPlatformUsed, String enableWhenPlatformUsed,
            String platformUsedLast, String platformNotUsedLast)
        {
        return TextUtils.isEmpty(enableWhenPlatformUsed) && TextUtils.isEmpty(platformUsedLast);
        }

    /** Forgets the monetization state of the signed-in user: there is none here. */
    public static void reset()
        {
        }

    /** Sets up the monetization config for a screen: there is none here. */
    public static void initialize()
        {
        }

    /** Prepares the monetization data for a sync with the account: none here. */
    public static void prepareSync()
        {
        }

    public static boolean isFileManagementEnabled()
        {
        return true;
        }

    public static boolean isBrowseEnabled()
        {
        return true;
        }

    public static boolean isInAppPurchaseEnabled()
        {
        return false;
        }

    public static boolean isPromoDisabled()
        {
        return true;
        }

    public static boolean isAquaMailPromoEnabled()
        {
        return false;
        }

    public static boolean isFileCommanderPromoEnabled()
        {
        return false;
        }

    public static boolean isOxfordDictionaryPromoEnabled()
        {
        return false;
        }

    public static boolean isPdfScannerPromoEnabled()
        {
        return false;
        }

    public static boolean isUbReaderPromoEnabled()
        {
        return false;
        }

    public static boolean isWindowsAdEnabled()
        {
        return false;
        }

    public static boolean isFallbackEnabled(String key)
        {
        return false;
        }

    public static boolean shouldDismissInterstitial()
        {
        return false;
        }

    /** The action in the second action-bar slot (a wide screen): none. */
    public static String getAlternateActionBarAction()
        {
        return "none";
        }

    /** A monetization dialog waits to be shown: the monetization config has none. */
    public static boolean isDialogPending()
        {
        return false;
        }

    /** "go_premium", "invite_friends", "our_apps" or "none". */
    public static String getActionBarItem()
        {
        return "go_premium";
        }

    /** No mail partner here: empty. */
    public static String getMailUrl()
        {
        return "";
        }

    public static String getMailModuleId()
        {
        return "";
        }

    /** The source that store links of offers name: this app. */
    public static String getUtmSource()
        {
        return AppContext.get().getPackageName();
        }

    /** The campaign name a store link carries for the given request. */
    public static String getCampaign(int requestCode)
        {
        return "os_" + requestCode;
        }

    /** The url with the campaign added as a query parameter; null for no url. */
    public static String appendCampaign(String url, String campaign)
        {
        if (TextUtils.isEmpty(url))
            return null;
        if (TextUtils.isEmpty(campaign))
            return url;
        return Uri.parse(url).buildUpon().appendQueryParameter("utm_campaign", campaign).build().toString();
        }

    /** What a click on an ad filler opens: there are no partner offers, so the app itself. */
    public static Intent getFillerIntent(String filler)
        {
        AppContext app = AppContext.get();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }

    /** Promotion of the maker's other apps is off. */
    public static boolean isOurAppsRestricted()
        {
        return true;
        }

    /** No licence is ever bought here. */
    public static boolean isPremium()
        {
        return false;
        }

    /** The partner file manager is not promoted: its "manage in" entries stay hidden. */
    public static boolean isFcEnabled()
        {
        return false;
        }
    
    /** The badge of paid features (a placeholder image), sizeDp square. */
    public static android.graphics.drawable.BitmapDrawable getProIcon(int sizeDp)
        {
        int px = com.fenlerel.util.DensityUtils.dpToPx(sizeDp);
        return new android.graphics.drawable.BitmapDrawable(AppContext.get().getResources(),
                com.dalnevia.office.util.DialogUtils.getBitmap(com.dalnevia.office.officeCommon.R.drawable.pro_badge, px, px));
        }

    /** As getProIcon; the badge has no text and margins here. */
    public static android.graphics.drawable.BitmapDrawable createPremiumBadge(int sizeDp, int margin, int textSizeDp)
        {
        return getProIcon(sizeDp);
        }
    }

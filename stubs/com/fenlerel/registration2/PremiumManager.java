package com.fenlerel.registration2;

import com.fenlerel.android.AppContext;
import com.fenlerel.registration2.types.LicenseLevel;
import com.mb.mon.GoPremiumTracking;

/**
 * Billing stand-in: the licence state of the app. There is no store or licence server here, so the
 * licence is always {@link LicenseLevel#free}: not premium, no trial, upgrades possible. The licence
 * check "finishes" at once; callers waiting for it are posted to the main thread.
 */
public final class PremiumManager
    {
    private static final PremiumManager INSTANCE = new PremiumManager();

    /** Off: no debug purchases or debug payments in this build. */
    public static final boolean enabled = false;
    public static final boolean debug = false;

    /** The licence state code; 0: unpaid. No state here grants premium. */
    public final int premiumState = 0;

    /** The licence; callers read it under both names. */
    public final LicenseInfo licenseInfo = new LicenseInfo(LicenseLevel.free);
    public final LicenseInfo licenseState = licenseInfo;
    public final LicenseInfo license = licenseInfo;

    /** The ids the maker's licence server knows the device by: none without that server. */
    public final String uniqueDeviceId = null;
    /** The store the app was installed from, as first seen: none. */
    public final String savedInstaller = null;
    /** How premium was activated: never (0). */
    public final int premiumActivationType = 0;

    private PremiumManager()
        {
        }

    public static PremiumManager get()
        {
        return INSTANCE;
        }

    public static PremiumManager getInstance()
        {
        return INSTANCE;
        }

    /** The instance if it exists already, without creating it; here it always exists. */
    public static PremiumManager getLicenseInstance()
        {
        return INSTANCE;
        }

    public static PremiumManager getLoadedInstance()
        {
        return INSTANCE;
        }

    public static PremiumManager peekInstance()
        {
        return INSTANCE;
        }

    public static PremiumManager getCurrent()
        {
        return INSTANCE;
        }

    public static PremiumManager getPremiumManager()
        {
        return INSTANCE;
        }

    /** The licence check's state: this manager. */
    public static PremiumManager getState()
        {
        return INSTANCE;
        }

    /** The one instance exists from the start. */
    public static void init()
        {
        }

    /** No licence source to wait for: the (unpaid) licence is known at once. */
    public boolean isLicenseChecked()
        {
        return true;
        }

    /** A valid licence is a paid one; an unpaid licence is not. */
    public boolean isLicenseValid()
        {
        return isPremium();
        }

    /** Runs once a licence change has been applied; here the licence is settled, so it runs now (posted). */
    public void runOnLicenseChange(Runnable runnable)
        {
        AppContext.handler.post(runnable);
        }

    /** A long click on the app icon (a debug menu of the licence in test builds): not handled. */
    public static boolean handleLongClick(android.app.Activity activity)
        {
        return false;
        }

    /** Whether to prompt the user to upgrade: there is no store to buy in, so never. */
    public boolean shouldShowUpgrade()
        {
        return false;
        }

    /** The free version (no licence bought): always, as nothing is bought here. */
    public boolean isFreeVersion()
        {
        return true;
        }

    public boolean isPremium()
        {
        return licenseInfo.level != LicenseLevel.free;
        }

    public boolean isTrial()
        {
        return false;
        }

    /** Restricted licences (none here) may not use some file features. */
    public boolean isRestricted()
        {
        return false;
        }

    public boolean canShowAds()
        {
        return !isPremium();
        }

    /** Promotions are campaigns the store side schedules; none comes here, so none is due. */
    public boolean shouldShowPromo()
        {
        return false;
        }

    /** Nothing to refresh: no licence source. */
    public void refreshLicense()
        {
        }

    public void runAfterLicenseCheck(Runnable runnable)
        {
        AppContext.handler.post(runnable);
        }

    /** Test premium is not available: the licence stays unpaid. */
    public void setTestPremium()
        {
        }

    /** Licence states are not set from outside: the licence stays unpaid. */
    public void setState(int state)
        {
        }

    /** Syncs the licence with the account: there is none. */
    public void sync(boolean force)
        {
        }

    // Store payments. The licence here stays unpaid whatever is reported: payments are not kept.

    /** Verified store payments; not kept (the licence stays unpaid). */
    public void addPayments(java.util.List<? extends com.fenlerel.connect.common.api.Payments.PaymentIn> payments)
        {
        }

    /** Re-reads the stored payments: there are none. */
    public void refreshPayments()
        {
        }

    /** The store reports no valid purchase: nothing to clear. */
    public void clearPayments()
        {
        }

    public boolean hasActiveSubscription()
        {
        return false;
        }

    public LicenseInfo getLicenseInfo()
        {
        return licenseInfo;
        }

    public LicenseInfo getLicense()
        {
        return licenseInfo;
        }

    /** What the licence allows and offers (premium upgrade, its analytics events). */
    public LicenseInfo getPremiumFeatures()
        {
        return licenseInfo;
        }

    public LicenseInfo getFeatures()
        {
        return licenseInfo;
        }

    public LicenseInfo getProductInfo()
        {
        return licenseInfo;
        }

    /** What the current licence allows. */
    public static final class LicenseInfo
        {
        public final LicenseLevel level;
        public final LicenseLevel licenseLevel;
        public final LicenseOrigin origin = LicenseOrigin.none;

        LicenseInfo(LicenseLevel level)
            {
            this.level = level;
            this.licenseLevel = level;
            }

        public boolean canUpgradeToPremium()
            {
            return level == LicenseLevel.free;
            }

        public boolean canUpgradeToPro()
            {
            return level != LicenseLevel.pro;
            }

        /** Why a feature was refused: it needs the premium version. */
        public String getPremiumFeatureMessage(com.dalnevia.office.Feature feature)
            {
            return AppContext.get().getString(com.fenlerel.office.common.R.string.premium_feature_message);
            }

        public String getPremiumFeatureBtnText()
            {
            return AppContext.get().getString(com.fenlerel.office.common.R.string.premium_feature_upgrade);
            }

        public String getEventClickGoPremium()
            {
            return "click_go_premium";
            }

        public String getEventBuyPremium(GoPremiumTracking.Source source)
            {
            return "buy_premium";
            }

        public String getEventBuyPremiumSuccess(GoPremiumTracking.Source source)
            {
            return "buy_premium_success";
            }

        /** The toast after a purchase that was owned already. */
        public int getFinalBillingToastMessageId()
            {
            return com.fenlerel.office.common.R.string.already_premium;
            }
        }
    
    /** Whether the fonts add-on was bought: nothing is bought in this stand-in. */
    public boolean hasFontsAddOn()
        {
        return false;
        }

    /** Whether the premium license is a limited one: there is no premium license here. */
    public boolean isLimitedPremium()
        {
        return false;
        }

    public LicenseInfo getLicenseLevel()
        {
        return licenseInfo;
        }

    /** Whether a discount is offered to a user who declined the upgrade: no offers without a store. */
    public boolean checkCounterOffer()
        {
        return false;
        }

    public boolean shouldShowCounterOffer()
        {
        return false;
        }

    public boolean hasLicense()
        {
        return isPremium();
        }

    public boolean isExpired()
        {
        return false;
        }

    /** Days left of a trial or subscription: none (0). */
    public int getDaysLeft()
        {
        return 0;
        }

    public RegistrationInfo getRegistrationInfo()
        {
        return new RegistrationInfo();
        }

    public String getHashDeviceId()
        {
        return null;
        }

    public String getLicenseDebugInfo()
        {
        return "License: " + licenseInfo.level.name();
        }

    public static String getActivationTypeName(int type)
        {
        return type == 0 ? "none" : String.valueOf(type);
        }

    /** The in-app purchases made, one a line after the prefix: none. */
    public static String getIapsString(String prefix)
        {
        return "";
        }

    /** What the About screen tells of the licence. */
    public final class RegistrationInfo
        {
        public String getRegistrationString()
            {
            return AppContext.get().getString(isPremium() ? com.fenlerel.office.common.R.string.about_registered
                    : com.fenlerel.office.common.R.string.about_not_registered);
            }
        }

    /** Where a licence came from: none here. */
    public enum LicenseOrigin
        {
        none
        }
}

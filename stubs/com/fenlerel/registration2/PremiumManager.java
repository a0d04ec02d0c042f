package com.fenlerel.registration2;

import com.fenlerel.android.AppContext;

/**
 * Billing stand-in: the licence state of the app. There is no store or licence server here, so the
 * licence is always {@link LicenseLevel#UNPAID}: not premium, no trial, upgrades possible. The licence
 * check "finishes" at once; callers waiting for it are posted to the main thread.
 */
public final class PremiumManager
    {
    private static final PremiumManager INSTANCE = new PremiumManager();

    private final LicenseInfo licenseInfo = new LicenseInfo(LicenseLevel.UNPAID);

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

    public static PremiumManager getCurrent()
        {
        return INSTANCE;
        }

    public LicenseLevel getLevel()
        {
        return licenseInfo.level;
        }

    public boolean isPremium()
        {
        return licenseInfo.level != LicenseLevel.UNPAID;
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

    public boolean shouldShowPromo()
        {
        return !isPremium();
        }

    /** Nothing to refresh: no licence source. */
    public void refreshLicense()
        {
        }

    public void runAfterLicenseCheck(Runnable runnable)
        {
        AppContext.handler.post(runnable);
        }

    public LicenseInfo getLicenseInfo()
        {
        return licenseInfo;
        }

    public LicenseInfo getLicense()
        {
        return licenseInfo;
        }

    public LicenseInfo getFeatures()
        {
        return licenseInfo;
        }

    /** What the current licence allows. */
    public static final class LicenseInfo
        {
        final LicenseLevel level;

        LicenseInfo(LicenseLevel level)
            {
            this.level = level;
            }

        public boolean canUpgradeToPremium()
            {
            return level == LicenseLevel.UNPAID;
            }

        public boolean canUpgradeToPro()
            {
            return level != LicenseLevel.PRO;
            }

        public String getEventClickGoPremium()
            {
            return "click_go_premium";
            }
        }
    }

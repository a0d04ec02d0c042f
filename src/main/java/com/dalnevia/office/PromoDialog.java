package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.libfilemng.BaseLaunchDialog;
import com.dalnevia.office.GoPremium.GoPremium;
import com.fenlerel.registration2.PremiumManager;

/**
 * The premium promotion: opens the Go Premium screen when a promotion is due and an upgrade is
 * possible; otherwise it steps aside at once.
 */
public class PromoDialog extends BaseLaunchDialog {

    @Override
    public void show(Activity activity) {
        PremiumManager premiumManager = PremiumManager.get();
        if (premiumManager.shouldShowPromo() && premiumManager.getLicenseInfo().canUpgradeToPremium()) {
            GoPremium.start(activity, (android.content.Intent) null, (Feature) null, "Promo");
        }
        dismiss();
    }
}

package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.libfilemng.LaunchDialog;
import com.dalnevia.office.GoPremium.GoPremium;
import com.fenlerel.registration2.PremiumManager;

/**
 * The premium promotion: opens the Go Premium screen when a promotion is due and an upgrade is
 * possible; otherwise it steps aside at once.
 */
public class PromoDialog implements LaunchDialog {
    private DialogListener listener;

    @Override
    public void show(Activity activity) {
        PremiumManager premiumManager = PremiumManager.get();
        if (premiumManager.shouldShowPromo() && premiumManager.getLicenseInfo().canUpgradeToPremium()) {
            GoPremium.start(activity, (android.content.Intent) null, (Feature) null, "Promo");
        }
        dismiss();
    }

    @Override
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        DialogListener l = listener;
        listener = null;
        if (l != null)
            l.onDialogDismissed(this, false);
    }
}

/*
 * Shows a two-button dialog saying a feature is unavailable, whose positive button starts a
 * premium or pro upgrade flow and whose negative button cancels. Title, message and upgrade label
 * come from the feature and PremiumManager at construction. The hosting activity gets start and
 * stop callbacks if it implements DialogLifecycleListener. Either button sets actionTaken, so
 * onDismiss logs a "cancel" only when the dialog closed without a button press, then may finish
 * the activity and clears its reference.
 */
package com.fenlerel.registration2;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.fenlerel.android.AppContext;
import com.dalnevia.android.ui.dialogs.DialogButtonListener;
import com.dalnevia.android.ui.dialogs.MessageDialog;
import com.dalnevia.office.Feature;
import com.dalnevia.office.FullScreenAdActivity;
import com.dalnevia.office.GoPremium.GoPremium;
import com.dalnevia.office.ProUpgrade;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.analytics.AnalyticsEvent;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.officeCommon.R;

public final class FeatureNotSupportedDialog extends MessageDialog implements DialogInterface.OnDismissListener, DialogButtonListener {

    /**
     * Read in onDismiss to tell a button press apart from a dismissal without one.
     */
    private boolean actionTaken = false;
    private final boolean finishOnDismiss;
    /**
     * Cleared in onDismiss, so the dialog holds the activity only until it is dismissed.
     */
    private Activity activity;
    private final Feature feature;
    private DialogButtonListener.DialogLifecycleListener lifecycleListener;

    public FeatureNotSupportedDialog(Activity activity, boolean finish, Feature feature) {
        super(activity, 0, 0, 0, 0, 0);
        finishOnDismiss = finish;
        this.activity = activity;
        this.feature = feature;
        String title = this.feature.getDialogTitle(R.string.feature_not_supported_title);
        String message = PremiumManager.getInstance().getPremiumFeatures().getPremiumFeatureMessage(this.feature);
        String upgradeBtnText = PremiumManager.getInstance().getPremiumFeatures().getPremiumFeatureBtnText();
        super.setTitle(title);
        super.setMessage(message);
        super.setButton(DialogInterface.BUTTON_POSITIVE, upgradeBtnText, this);
        super.setButton(DialogInterface.BUTTON_NEGATIVE, AppContext.get().getString(R.string.cancel), this);
        // Optional hook: an activity that does not implement the interface leaves this null, and
        // onStart and onStop then skip the notifications.
        if (activity instanceof DialogButtonListener.DialogLifecycleListener)
            lifecycleListener = (DialogButtonListener.DialogLifecycleListener) activity;
    }

    @Override
    protected final void onStart() {
        super.onStart();
        setOnDismissListener(this);
        if (lifecycleListener != null)
            lifecycleListener.onDialogStarted(this);
    }

    @Override
    protected final void onStop() {
        super.onStop();
        if (lifecycleListener != null)
            lifecycleListener.onDialogStopped(this);
    }

    @Override
    public final void onPositive() {
        actionTaken = true;

        // Premium is checked first, and pro is offered only when premium is not possible; if
        // neither applies, the press only sets actionTaken.
        if (PremiumManager.getLicenseInstance().getPremiumFeatures().canUpgradeToPremium()) {
            AnalyticsEvent eventGoPremium = Analytics.createEvent(PremiumManager.getInstance().getPremiumFeatures().getEventClickGoPremium())
                    .param("clicked_by", "Feature");

            // The "Feature" parameter is added only when the feature has an analytics name.
            if (feature.getFeatureAnalyticName() != null)
                eventGoPremium.param("Feature", feature.getFeatureAnalyticName());
            eventGoPremium.send();
            StatManager.trackEvent(StatArg.Category.ModuleType.PREM_UPGRADE,
                    StatArg.Label.of(feature.getFeatureName()),
                    "go_premium");
            GoPremium.start(activity, null, feature, "Feature");
        } else if (PremiumManager.getLicenseInstance().getPremiumFeatures().canUpgradeToPro())
            ProUpgrade.show(activity, StatArg.Label.of(feature.getFeatureName()));
    }

    @Override
    public final void onNegative() {
        actionTaken = true;
        StatManager.trackEvent(StatArg.Category.ModuleType.PREM_UPGRADE,
                StatArg.Label.of(feature.getFeatureName()),
                "cancel");
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Pressing Cancel logs "cancel" in onNegative and sets actionTaken, so it is not logged
        // twice here; closing without a button logs it once here.
        if (!actionTaken) {
            StatManager.trackEvent(StatArg.Category.ModuleType.PREM_UPGRADE,
                    StatArg.Label.of(feature.getFeatureName()),
                    "cancel");
        }

        if (finishOnDismiss) {
            if (activity instanceof FullScreenAdActivity) {
                ((FullScreenAdActivity) activity).canFinish = false;
                ((FullScreenAdActivity) activity).setRemoveTaskOnFinish(false);
            }

            activity.finish();
        }

        activity = null;
    }

    // Closes the dialog once the feature has become available.
    @Override
    public final void onLicenseChanged() {
        // If the feature is still not runnable the dialog stays open; dismissing here runs
        // onDismiss, which logs "cancel" when no button was pressed and may finish the activity.
        if (FeaturesCheck.canRun(feature)) {
            AppLogger.log(Log.DEBUG, "FeatureNotSupportedDialog", "dismiss dialog for feature: " + feature.getFeatureName());
            dismiss();
        }
    }
}

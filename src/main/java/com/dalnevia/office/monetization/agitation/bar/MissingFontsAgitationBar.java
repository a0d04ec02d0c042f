/*
 * Decides whether to prompt the user about fonts a document needs but the device lacks, either
 * through the agitation bar or, when the remote flag is off, by opening a MissingFontsDialog at
 * once. init loads the current font selection asynchronously, reads the show limit and the config
 * flag, and resets the per-version counters. onMissingFonts later supplies the missing font names
 * and calls showIfNeeded. Both paths share forceShow, fontList and fontsInfo, and the dialog and
 * retry scheduler take their activity from the controller. The display count and the opt-out flag
 * persist in a PreferenceStore.
 */
package com.dalnevia.office.monetization.agitation.bar;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.dalnevia.libfilemng.DialogCallback;
import com.dalnevia.office.DialogRequest;
import com.dalnevia.office.MissingFontsDialog;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.config.AppConfig;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.monetization.AgitationBarEntry;
import com.dalnevia.office.monetization.PreferenceStore;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.util.DialogUtils;

import java.util.List;
import java.util.Locale;

/**
 * Missing fonts agitation bar
 */
public final class MissingFontsAgitationBar implements DialogInterface.OnDismissListener, AgitationBar {
    private AgitationBarController controller;
    /**
     * Set by init when there is nothing to show yet, or by onMissingFonts; it makes a later
     * listener registration call showIfNeeded and it gates areConditionsReady.
     */
    private boolean forceShow = false;
    private boolean enabledByConfig = false;
    /**
     * Maximum displays per app version, since init resets the counter after an upgrade; a negative
     * value means no limit.
     */
    private long showLimit = 0;
    /**
     * Comma-separated missing font names that FontsManager knows; null until onMissingFonts runs,
     * and while empty isRunningNow stays false.
     */
    private String fontList = null;
    private AgitationBarEntry.ConditionsReadyListener conditionsListener;
    private FontsBizLogic.FontSelection fontsInfo = null;
    private final Activity activity;
    private final PreferenceStore prefs;

    /**
     * Fallback used when no current app version name is available.
     */
    private final static DialogUtils.Version defaultVersion = new DialogUtils.Version("0.0.0");
    private RetryScheduler scheduler;
    /**
     * Run by the RetryScheduler: reloads fonts and, once nothing is missing, asks the controller
     * to refresh the active bar.
     */
    private Runnable fontsCheckTask = new Runnable() {
        @SuppressWarnings("all")
        public final void run() {
            FontsBizLogic.loadFonts(controller.getActivity(), new FontsBizLogic.FontsCallback() {
                @Override
                public final void onFontsLoaded(FontsBizLogic.FontSelection fontSelection) {
                    if (fontSelection != null && !MissingFontsAgitationBar.hasMissingFonts(fontSelection)) {
                        if (scheduler != null)
                            controller.refreshActiveBar();
                    }
                }
            });
        }
    };

    public MissingFontsAgitationBar(Activity activity) {

        this.activity = activity;
        // Every read and write on this store is wrapped in a catch-all, so storage failures fall
        // back to defaults instead of propagating.
        prefs = new PreferenceStore("com.fenlerel.missingfonts");
    }

    public final void init() {
        FontsBizLogic.loadFonts(activity, new FontsBizLogic.FontsCallback() {
            @Override
            public final void onFontsLoaded(FontsBizLogic.FontSelection fontSelection) {
                // Cached before shouldShow runs, because shouldShow reads it to decide whether
                // anything is missing.
                fontsInfo = fontSelection;
                enabledByConfig = RemoteConfig.getBoolean("showMissingFontsAgitationBar", true);
                showLimit = AppConfig.getMissingFontsShowLimit();
                // shouldShow runs here before the version reset below, so it sees the previous
                // version's counter and opt-out; if it says no, forceShow lets areConditionsReady
                // report true.
                if (!shouldShow()) {
                    forceShow = true;
                }
                DialogUtils.Version verFromPrefs = defaultVersion;
                String verStrPrefs = getSavedVersion();
                if (verStrPrefs != null) {
                    verFromPrefs = new DialogUtils.Version(verStrPrefs);
                }

                DialogUtils.Version verCur = defaultVersion;
                String verStrCur = DialogUtils.getAppVersionName();
                if (verStrCur != null) {
                    verCur = new DialogUtils.Version(verStrCur);
                }

                // A saved version older than the running one gives cmp < 0 (saved 1.2.0 against
                // current 1.3.0, for example), which clears the counter and opt-out and stores the
                // new version, so the limit starts over after an upgrade.
                int cmp = verFromPrefs.compareTo(verCur);
                if (cmp < 0) {
                    try {
                        prefs.putLong("times_shown", 0L);
                    } catch (Throwable ex) {}

                    try {
                        prefs.putBoolean("dont_show_again", false);
                    } catch (Throwable ex) {}

                    try {
                        prefs.putString("app_version", verCur.toString());
                    } catch (Throwable ex) {}
                }

                // Shows right away when the agitation bar is switched off globally, or when
                // forceShow was just set above.
                if (!AnalyticsTracker.isAgitationBarEnabled() || forceShow)
                    showIfNeeded();

                // The scheduler needs the controller's activity, so it exists only if
                // setAgitationBarController ran before the fonts finished loading.
                if (controller != null)
                    scheduler = new RetryScheduler(controller.getActivity(), fontsCheckTask);
            }
        });
    }

    /**
     * Synchronized with onMissingFonts and areConditionsReady; if forceShow is already set, the
     * new listener is notified at once through showIfNeeded.
     */
    public final synchronized void setOnConditionsReadyListener(AgitationBarEntry.ConditionsReadyListener l) {
        conditionsListener = l;
        if (forceShow)
            showIfNeeded();
    }

    public final boolean isRunningNow() {
        // Needs both reported fonts and shouldShow; for example, fontList "Arial" with times_shown
        // 2 against a limit of 3 gives true.
        boolean hasMissingFonts = fontList != null && fontList.length() > 0;
        return hasMissingFonts && shouldShow();
    }

    public final boolean isValidForAgitationBar() {
        if (!AnalyticsTracker.isAgitationBarEnabled())
            return false;
        if (!isRunningNow())
            return false;
        if (!enabledByConfig)
            return false;
        return true;
    }

    /**
     * Never blocks when the bar is switched off globally; otherwise it waits until fonts have
     * loaded and forceShow has been set.
     */
    public final synchronized boolean areConditionsReady() {
        if (!AnalyticsTracker.isAgitationBarEnabled())
            return true;
        return fontsInfo != null && forceShow;
    }

    public final CharSequence getMessage() {
        return AppContext.get().getString(R.string.missing_fonts_title);
    }

    public final void onShow() {
        // Each bar display counts toward the show limit.
        incrementTimesShown();
        Analytics.event("missing_fonts_prompt").param("module", StatManager.getModuleName()).send();
    }

    public final void onClick() {
        // The dialog is queued through the activity's DialogCallback when one is found and shown
        // directly otherwise; either way this object gets the dismissal so it can record the
        // opt-out.
        MissingFontsDialog dlg = MissingFontsDialog.create(controller.getActivity(), fontList, fontsInfo, isUnlimited());
        Activity activity = controller != null ? controller.getActivity() : null;
        if (dlg != null) {
            DialogCallback callback = DialogCallback.Locator.find(activity);
            if (callback != null) {
                DialogRequest req = new DialogRequest(dlg);
                req.listener = this;
                callback.enqueueDialog(req);
            } else {
                dlg.setOnDismissListener(this);
                DialogUtils.showDialog(dlg);
            }
        }
    }

    /**
     * No-op; the dismissal handling lives in onDismiss(DialogInterface).
     */
    public final void onDismiss() {
    }

    private boolean isUnlimited() {
        return showLimit < 0;
    }

    public final void setAgitationBarController(AgitationBarController controller) {
        this.controller = controller;
    }

    //missing fonts
    public final synchronized void onMissingFonts(List<String> names) {
        // Names unknown to FontsManager are dropped, and the analytics event fires only if some
        // remain; forceShow is set even for an empty result, so conditions become ready while
        // isRunningNow stays false.
        fontList = joinFontNames(names);
        if (fontList != null) {
            fontList.length();
        }
        if (!TextUtils.isEmpty(fontList)) {
            Analytics.event("missing_fonts").param("module", StatManager.getModuleName()).send();
        }

        forceShow = true;

        showIfNeeded();
    }

    private void showIfNeeded() {
        // Notifies the listener on every call, whether or not the dialog below is shown.
        if (conditionsListener != null)
            conditionsListener.onConditionsReady(this);

        // With the remote flag off, the bar is bypassed: the dialog opens immediately and counts
        // as one display.
        if (isRunningNow() && !enabledByConfig) {
            incrementTimesShown();
            Activity activity = null;
            if (controller != null)
                activity = controller.getActivity();
            MissingFontsDialog dlg = MissingFontsDialog.create(activity, fontList, fontsInfo, isUnlimited());
            if (dlg != null) {
                DialogCallback callback = DialogCallback.Locator.find(activity);
                if (callback != null) {
                    DialogRequest req = new DialogRequest(dlg);
                    req.listener = this;
                    callback.enqueueDialog(req);
                } else {
                    dlg.setOnDismissListener(this);
                    DialogUtils.showDialog(dlg);
                }
                Analytics.event("missing_fonts_prompt").param("module", StatManager.getModuleName()).send();
            }
        }
    }

    // Joins the names of the fonts known to the fonts manager, separated by commas
    public static String joinFontNames(List<String> names) {
        if (names == null)
            return null;

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String name : names) {
            // Lookup uses the name upper-cased in the English locale, but the name is appended as
            // given; for example, ["Arial", "", "Calibri"] with both known gives "Arial, Calibri",
            // and an empty list gives "".
            if (name != null && name.length() > 0 && FontsManager.containsFont(name.toUpperCase(Locale.ENGLISH))) {
                if (first)
                    first = false;
                else
                    sb.append(", ");
                sb.append(name);
            }
        }
        return sb.toString();
    }

    private long getTimesShown() {
        long timesShown = 0;
        try {
            timesShown = prefs.getLong("times_shown", 0L);
        } catch (Throwable ex) {}
        return timesShown;
    }

    private void incrementTimesShown() {
        long timesShown = getTimesShown() + 1;
        try {
            prefs.putLong("times_shown", timesShown);
        } catch (Throwable ex) {}
    }

    private boolean isDontShowAgain() {
        boolean dontShow = false;
        try {
            dontShow = prefs.getBoolean("dont_show_again", false);
        } catch (Throwable ex) {}
        return dontShow;
    }

    private boolean shouldShow() {
        // For example, a limit of 3 blocks once times_shown reaches 3, and a limit of -1 never
        // blocks.
        if (getTimesShown() >= showLimit && showLimit >= 0)
            return false;

        if (isDontShowAgain())
            return false;

        if (hasMissingFonts(fontsInfo))
            return true;
        else
            return false;
    }

    private String getSavedVersion() {
        // Defaults to the same 0.0.0 as defaultVersion when nothing is saved or the read fails.
        String version = "0.0.0";
        try {
            version = prefs.getString("app_version", version);
        } catch (Throwable e) {}
        return version;
    }

    /**
     * Null-safe; true if either basic or extra fonts are missing.
     */
    private static boolean hasMissingFonts(FontsBizLogic.FontSelection fontsInfo) {
        return fontsInfo != null && (fontsInfo.hasMissingBasicFonts() || fontsInfo.hasMissingExtraFonts());
    }

    public final void refresh() {
        FontsBizLogic.loadFonts(activity, new FontsBizLogic.FontsCallback() {
            @Override
            public final void onFontsLoaded(FontsBizLogic.FontSelection fontSelection) {
                // Refreshes the bar when the new selection lacks nothing, then replaces the cached
                // selection if it differs.
                if (!hasMissingFonts(fontSelection) && controller != null)
                    controller.refreshActiveBar();
                if (fontSelection == null || !fontSelection.equals(fontsInfo))
                    fontsInfo = fontSelection;
            }
        });
    }

    public final void clean() {
        // The scheduler exists only if the controller was set when init's fonts loaded.
        if (scheduler != null)
            scheduler.stop();
    }

    public final void onDismiss(DialogInterface dialog) {
        // Stores the opt-out only for a MissingFontsDialog whose checkbox is ticked; nothing here
        // clears it, only init's version reset does.
        if (dialog instanceof MissingFontsDialog
                && ((MissingFontsDialog) dialog).getDontShowAgainCheckBox().isChecked()) {
            try {
                prefs.putBoolean("dont_show_again", true);
            } catch (Throwable ex) {}
        }
    }
}

/*
 * Builds a fullscreen About screen with the version, edition, registration status and a set of
 * link rows, plus a hidden diagnostics panel. The constructor fills every view once. canOpenLinks
 * is computed before any row is styled, and it decides both whether rows are shown in
 * styleLinkView and whether openUrl starts a browser intent. Taps on plain link rows all reach
 * onClick(View), which dispatches by view id. Tapping the icon ten times, or once in debug mode,
 * reveals test buttons and a diagnostics text and registers a connect listener, which onStop
 * removes.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mb.mon.PushNotificationManager;
import com.mb.mon.TestIapPrefixesDialog;
import com.fenlerel.android.AppContext;
import com.fenlerel.apps.MsAppsClient;
import com.fenlerel.build.config.AnalyticsTracker;
import com.fenlerel.cfgmanager.ConfigManager;
import com.fenlerel.connect.client.connect.ItemsListenerHolder;
import com.fenlerel.connect.client.events.ApiError;
import com.fenlerel.connect.client.events.ApiEventListener;
import com.fenlerel.connect.client.events.ConnectClient;
import com.fenlerel.kddi.KddiWebFragment;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.registration2.InAppConfig;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.registration2.WebInApp;
import com.fenlerel.tagmanager.RemoteConfig;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.office.eula.EulaSettings;
import com.dalnevia.office.ui.FullscreenDialog;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.ValueFormatter;

import java.lang.reflect.Method;

/**
 * Acts as its own click and key listener. onClick(View) serves the link rows, while
 * onClick(DialogInterface, int) and onKey only dismiss.
 */
public final class AboutDialog extends FullscreenDialog implements DialogInterface.OnClickListener, View.OnClickListener, View.OnKeyListener {
    /**
     * Host activity, used for string lookups, starting intents and opening the libraries, rating
     * and IAP test dialogs.
     */
    private Activity activity;
    /**
     * Set once in the constructor before styleLinkView runs, and read again by openUrl on every
     * link tap.
     */
    private boolean canOpenLinks;
    /**
     * Null until the diagnostics panel is first revealed. Each reveal removes the previous
     * instance before adding a new one, so repeated taps keep at most one registered.
     */
    private AboutConnectCallbacks connectListener;

    /**
     * Registered only while the diagnostics panel is active. handleEvent returns false for every
     * event and getResultType answers String for every name.
     */
    public static final class AboutConnectCallbacks implements ApiEventListener {
        @Override
        public final boolean handleEvent(Object result, ApiError error) {
            return false;
        }

        @Override
        public final int getPriority() {
            // Fixed constant priority reported to the connect client for this listener.
            return 1000000000;
        }

        @Override
        public final Class<String> getResultType(String name) {
            return String.class;
        }
    }

    /**
     * Private, so instances come from create. The content view must be set before any
     * findViewById, and canOpenLinks must be assigned before the styleLinkView calls below, which
     * read it.
     */
    private AboutDialog(Activity activity) {
        super(activity);
        this.activity = activity;

        setContentView(com.fenlerel.office.common.R.layout.about);
        setCanceledOnTouchOutside(true);
        setTitle(com.fenlerel.office.common.R.string.about_menu);
        setNavigationIcon(com.fenlerel.office.common.R.drawable.abc_ic_ab_back_material);
        setNavigationListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });

        // Links are on when DialogUtils enables them and either links are not restricted or a
        // custom EULA exists. For example, restricted links with a custom EULA still give true,
        // while restricted links without one give false.
        canOpenLinks = DialogUtils.areLinksEnabled() && (!AnalyticsTracker.hasRestrictedLinks() || AnalyticsTracker.hasCustomEula());

        ((TextView) findViewById(com.fenlerel.office.common.R.id.about_version)).setText(getVersionText());
        // The edition view is null-checked because the layout may not contain it.
        if (AnalyticsTracker.getEdition() != null) {
            TextView eView = (TextView) findViewById(com.fenlerel.office.common.R.id.about_edition);
            if (eView != null) {
                eView.setText(AnalyticsTracker.getEdition());
            }
        }

        // There are three outcomes. Both info lines are hidden. Or info2 becomes plain
        // about_info2_about text when links are off. Or info2 is styled as a coloured, underlined
        // link whose tap reaches onClick and opens about_info2_url.
        if (!AnalyticsTracker.showAboutInfo()) {
            findViewById(com.fenlerel.office.common.R.id.about_info1).setVisibility(View.GONE);
            findViewById(com.fenlerel.office.common.R.id.about_info2).setVisibility(View.GONE);
        } else if (!canOpenLinks) {
            TextView view = (TextView) findViewById(com.fenlerel.office.common.R.id.about_info2);
            view.setText(com.fenlerel.office.common.R.string.about_info2_about);
        } else {
            TextView information = (TextView) findViewById(com.fenlerel.office.common.R.id.about_info2);
            information.setOnClickListener(this);
            information.setTextColor(ContextCompat.getColor(information.getContext(), com.fenlerel.office.common.R.color.about_hlink_color));
            information.setPaintFlags(information.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        TextView registrationStatus = (TextView) findViewById(com.fenlerel.office.common.R.id.about_registration);
        // The row is hidden only when the user is not premium and premium is not offered.
        // Otherwise it shows the registration string.
        if (!PremiumManager.getInstance().isPremium() && !AnalyticsTracker.offerPremium()) {
            registrationStatus.setVisibility(View.GONE);
        } else {
            registrationStatus.setText(PremiumManager.getInstance().getRegistrationInfo().getRegistrationString());
        }

        // Each call turns the row text into underlined HTML or live anchors, then hides the row
        // under its own rules.
        styleLinkView(com.fenlerel.office.common.R.id.rate_app);
        styleLinkView(com.fenlerel.office.common.R.id.libraries_used);
        styleLinkView(com.fenlerel.office.common.R.id.eula);
        styleLinkView(com.fenlerel.office.common.R.id.privacy_policy);

        ImageView aboutIcons = (ImageView) findViewById(com.fenlerel.office.common.R.id.about_icon);
        if (aboutIcons != null) {
            aboutIcons.setOnClickListener(new View.OnClickListener() {
                // The counter lives in this listener, so it starts at zero for every new dialog.
                // Once it reaches 10, every later tap runs the whole reveal block again.
                int clickCount = 0;

                @Override
                public final void onClick(View view) {
                    clickCount++;
                    // In debug mode the first tap is enough.
                    if (clickCount >= 10 || ItemsListenerHolder.debugMode) {
                        View refreshGtmButton = findViewById(com.fenlerel.office.common.R.id.refresh_gtm);
                        ViewUtils.show(refreshGtmButton);
                        refreshGtmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                RemoteConfig.refresh();
                                Toast.makeText(AppContext.get(), "Refreshing GTM ...", Toast.LENGTH_LONG).show();
                            }
                        });

                        View refreshCustomMsg = findViewById(com.fenlerel.office.common.R.id.refresh_custom_msgs);
                        ViewUtils.show(refreshCustomMsg);
                        refreshCustomMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                try {
                                    // The class and its methods are found by reflection. Any
                                    // failure, in lookup or in invocation, falls into the empty
                                    // catch. A lookup failure happens before the first toast, so
                                    // the tap then shows nothing.
                                    Class c = Class.forName("com.dalnevia.office.monetization.CustomNotification");
                                    Object instance = c.getMethod("createInstance").invoke(null);

                                    Method method = c.getMethod("start", Runnable.class, Runnable.class);
                                    Runnable onDismiss = new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(AppContext.get(), "Custom message refresh finished!", Toast.LENGTH_LONG).show();
                                        }
                                    };
                                    Toast.makeText(AppContext.get(), "Refreshing Custom messages ...", Toast.LENGTH_LONG).show();
                                    // The same runnable is passed for both parameters of start, so
                                    // the finished toast appears whichever one start runs.
                                    method.invoke(instance, onDismiss, onDismiss);
                                } catch (Exception ex) {
                                }
                            }
                        });

                        final TextView testTopics = (TextView) findViewById(com.fenlerel.office.common.R.id.test_push_topics);
                        // The label shows the action a tap will take: "Unsubscribe" while test
                        // mode is on, "Subscribe" otherwise.
                        testTopics.setText((PushNotificationManager.isTestMode() ? "Unsubscribe" : "Subscribe") + " to test topics");
                        ViewUtils.show(testTopics);
                        testTopics.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                try {
                                    // Toggles the mode, then reads it back so the label matches
                                    // the stored state.
                                    PushNotificationManager.setTestMode(!PushNotificationManager.isTestMode());
                                    testTopics.setText((PushNotificationManager.isTestMode() ? "Unsubscribe" : "Subscribe") + " to test topics");
                                } catch (Exception ex) {
                                }
                            }
                        });

                        final TextView hardwareIdsView = (TextView) findViewById(com.fenlerel.office.common.R.id.hw_id1);
                        hardwareIdsView.setVisibility(View.VISIBLE);
                        PremiumManager premiumManager = PremiumManager.getLoadedInstance();
                        // Null when no token has been saved, in which case the line reads
                        // "Firebase Token: null".
                        String firebaseToken = PreferenceFactory.get("FirebasePreferences").getString("FirebaseMessagesToken", null);
                        PreferenceFactory premiumPrefs = PreferenceFactory.get("DeviceIdRegistration");
                        ConfigManager.getNewVersion();
                        // The panel text is three ValueFormatter.join results concatenated:
                        // runtime and config values, fixed build literals, then license and
                        // purchase state.
                        String premiumDebugInfo = ValueFormatter.join(new String[]{
                            "HashDeviceID: " + premiumManager.getHashDeviceId(),
                            "UniqueDeviceID: " + premiumManager.uniqueDeviceId,
                            "Branch: " + DialogUtils.getBuildProperty("branch_name"),
                            "Target: " + DialogUtils.getBuildProperty("target_name"),
                            "Channel: " + AnalyticsTracker.getChannel(),
                            "Overlay: " + AnalyticsTracker.getOverlay(),
                            "Installer (saved): " + premiumManager.savedInstaller,
                            "Installer (current): " + AppContext.getInstaller(),
                            "TMContainerID: " + RemoteConfig.getContainerId(),
                            "TMNewVersion: " + ConfigManager.getNewVersion(),
                            "TMContainerVersionConfig: " + ConfigManager.config.containerVersion,
                            "ms-applications: " + MsAppsClient.getMsApplicationsContextPath(""),
                            "ms-connect: " + ItemsListenerHolder.getConnectServer(),
                            "ms-connect web server: " + ItemsListenerHolder.getConnectWebServer(),
                            "officesuite server: " + ItemsListenerHolder.getOfficeSuiteServer(),
                            "admobId: " + AnalyticsTracker.getAdMobId(),
                            "admobFBId: " + AnalyticsTracker.getAdMobFacebookId(),
                            "admobIdFullScreen: " + AnalyticsTracker.getAdMobFullScreenId(),
                            "permille: " + RemoteConfig.getValue("permille"),
                            "Test Mode: " + UiUtils.testMode,
                            "InApp Test Mode: " + InAppConfig.isTestMode(),
                            "WebInApp nonce-token: " + WebInApp.getNonceToken(),
                            "Firebase Token: " + firebaseToken,
                            "firebase.applicationid: " + ItemsListenerHolder.getFirebaseApplicationId(),
                            "firebase.apikey: " + ItemsListenerHolder.getFirebaseApiKey(),
                            "firebase.notification.applicationid: " + ItemsListenerHolder.getFirebaseNotificationApplicationId(),
                            "firebase.notification.apikey: " + ItemsListenerHolder.getFirebaseNotificationApiKey(),
                            "firebase.notification.senderid: " + ItemsListenerHolder.getFirebaseNotificationSenderId(),
                            "Build Flags: " + AnalyticsTracker.getBuildFlags(),
                            "App Hash Strings: " + AnalyticsTracker.getAppHashStrings()});
                        // Literal build lines, joined and appended after the first group.
                        premiumDebugInfo += ValueFormatter.join(new String[]{
                            "OfficeLib Version : com.fenlerel.office:libOffice_castor:1045",
                            "Word NativeBuild : true",
                            "PowerPoint NativeBuild : false"});
                        hardwareIdsView.setText(premiumDebugInfo +
                            ValueFormatter.join(new String[]{
                                BuildInfo.getDescription(),
                                PremiumManager.getInstance().getLicenseDebugInfo(),
                                "inAppItem: " + premiumPrefs.getString("InAppItem", ""),
                                "orderId: " + premiumPrefs.getString("orderId", ""),
                                "purchaseTime: " + premiumPrefs.getString("purchaseTime", ""),
                                "purchaseToken: " + premiumPrefs.getString("purchaseToken", ""),
                                "premiumActivationType: " + PremiumManager.getActivationTypeName(premiumManager.premiumActivationType),
                                "offerPremium: " + AnalyticsTracker.offerPremium(),
                                "isPremium: " + premiumManager.isPremium(),
                                "isTrial: " + premiumManager.isTrial(),
                                "isExpired: " + premiumManager.isExpired(),
                                "daysLeft: " + premiumManager.getDaysLeft(),
                                "LicenseLevel: " + premiumManager.license.level,
                                "LicenseName: " + premiumManager.license.level.name(),
                                "LicenseOrigin: " + premiumManager.license.origin.name(),
                                "IAPS: " + PremiumManager.getIapsString("# "),
                                PushNotificationManager.getDebugInfo()}));
                        hardwareIdsView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap copies the whole panel text to the clipboard as plain
                                // text.
                                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("OfficeSuite HW IDs", hardwareIdsView.getText());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The IAP prefixes button appears only when IAP testing is enabled.
                        // Otherwise it stays in its layout state.
                        if (ItemsListenerHolder.isIapTestEnabled()) {
                            View iapPrefixesButton = findViewById(com.fenlerel.office.common.R.id.test_iap_prefixes);
                            ViewUtils.show(iapPrefixesButton);
                            iapPrefixesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    new TestIapPrefixesDialog(activity).show();
                                }
                            });
                        }

                        // Removing before adding keeps a single AboutConnectCallbacks registered
                        // across repeated reveals.
                        ConnectClient.removeListener(connectListener);
                        connectListener = new AboutConnectCallbacks();
                        ConnectClient.addListener(connectListener);

                        // setWebContentsDebuggingEnabled exists from API 19. It applies to every
                        // WebView in the process and is not turned off when the dialog closes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            WebView.setWebContentsDebuggingEnabled(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * The view must exist in the layout, because its text is read right away.
     */
    private void styleLinkView(int id) {
        TextView view = (TextView) findViewById(id);
        String text = view.getText().toString();

        Spanned spanned;
        // The text is treated as HTML anchors only when "<a href=" is found at index 1 or later.
        // Such rows get LinkMovementMethod so the anchors respond to taps.
        boolean isHtmlLink = text.indexOf("<a href=") > 0;
        if (isHtmlLink) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            spanned = Html.fromHtml(text);
        } else {
            //<b>foo</b> => <u><b>foo</b></u>
            text = "<u>" + text + "</u>";
            // Plain rows are wrapped in <u> so they look like links, and they become clickable
            // through this dialog's onClick.
            spanned = Html.fromHtml(text);
            view.setOnClickListener(this);
        }
        view.setText(spanned);
        if (id == com.fenlerel.office.common.R.id.rate_app) {
            // The rate row is hidden when RateAppHelper reports it is not available.
            if (!RateAppHelper.isAvailable()) {
                view.setVisibility(View.GONE);
            }
        }
        if (id == com.fenlerel.office.common.R.id.eula) {
            if (!canOpenLinks) {
                view.setVisibility(View.GONE);
            }
            if (VersionCompatibilityUtils.isKddi()) {
                // When isKddi holds, the underlined span is replaced by the plain
                // kddi_terms_of_use string.
                view.setText(com.fenlerel.office.common.R.string.kddi_terms_of_use);
            }
        }
        if (id == com.fenlerel.office.common.R.id.privacy_policy) {
            // The privacy row hides when links are off or when the privacy policy is suppressed.
            if (!canOpenLinks || VersionCompatibilityUtils.hidesPrivacyPolicy()) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the about_version format with versionName. If the package lookup fails it returns an
     * empty string, so the version line shows blank.
     */
    private static String getVersionText() {
        try {
            PackageInfo packageInfo = AppContext.get().getPackageManager().getPackageInfo(AppContext.get().getPackageName(), 0);
            return String.format(
                AppContext.get().getString(com.fenlerel.office.common.R.string.about_version),
                packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return "";
    }

    public static AboutDialog create(Activity activity) {
        return new AboutDialog(activity);
    }

    @Override
    protected final void onStop() {
        // The field is passed as it stands, which is null if the diagnostics panel was never
        // revealed.
        ConnectClient.removeListener(connectListener);
        super.onStop();
    }

    @Override
    public final void onClick(View view) {
        // Only about_info2 and plain rows without anchors are wired to this method. Anchor rows
        // are handled by LinkMovementMethod instead.
        if (view.getId() == com.fenlerel.office.common.R.id.about_info2) {
            openUrl(activity.getString(com.fenlerel.office.common.R.string.about_info2_url));
        } else if (view.getId() == com.fenlerel.office.common.R.id.rate_app) {
            try {
                // An IllegalStateException from RateAppHelper is swallowed, so the tap then has no
                // effect.
                RateAppHelper.onAnswer(activity, true);
            } catch (IllegalStateException ex) {
            }
        } else if (view.getId() == com.fenlerel.office.common.R.id.libraries_used) {
            DialogUtils.showDialog(new HtmlDialog(activity, "html/LibrariesUsed.html"));
        } else if (view.getId() == com.fenlerel.office.common.R.id.eula) {
            // EULA target order: when isKddi holds, its terms fragment; otherwise the custom EULA
            // URI if one exists; otherwise EulaSettings.termsUrl.
            if (VersionCompatibilityUtils.isKddi()) {
                KddiWebFragment.showTermsOfUse(activity);
            } else if (AnalyticsTracker.hasCustomEula()) {
                openUrl(EulaSettings.getEulaUri().toString());
            } else {
                openUrl(EulaSettings.termsUrl);
            }
        } else if (view.getId() == com.fenlerel.office.common.R.id.privacy_policy) {
            if (VersionCompatibilityUtils.isKddi()) {
                KddiWebFragment.showPrivacyPolicy(activity);
            } else {
                openUrl(EulaSettings.privacyUrl);
            }
        }
    }

    /**
     * When links are off, it shows unable_to_open_url instead of starting an intent. ActivityUtils
     * handles the case where no activity can take the VIEW intent.
     */
    private void openUrl(String url) {
        if (this.canOpenLinks) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ActivityUtils.startActivity(activity, i);
        } else
            ActivityUtils.showActivityNotFound(com.fenlerel.office.common.R.string.unable_to_open_url);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button dismisses. Other buttons leave the dialog open.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.dismiss();
        }
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter dismisses and consumes the event. Any other key returns false so that normal key
        // handling continues.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                dismiss();
                return true;
            default:
                return false;
        }
    }
}

/*
 * Shows a terms-acceptance screen and, once the user accepts, records the acceptance and launches
 * the next screen: either an intent forwarded in the launching intent's extras or the home file
 * browser. onCreate reads the module and file name, skips straight to launching when no agreement
 * is required, and otherwise builds one of two layouts through updateLayout. A null or Recognizer
 * module gets an animated layout sized by screen height; any other module gets an older layout
 * that shows the file being opened and a checkbox that gates the start button. Pressing start runs
 * onAccepted, which calls launchAndFinish and launchNextScreen. A storage-permission request can
 * defer that launch through a callback map keyed by request code. Static flags in
 * PdfExportListener.EulaSettings hold acceptance and whether this screen is closed.
 */
package com.dalnevia.window;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mb.mon.dormant.DormantUserNotification;
import com.fenlerel.PermissionResultCallback;
import com.fenlerel.RequestPermissionActivity;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.android.AppContext;
import com.fenlerel.android.PermissionRequestHost;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.registration2.KddiIntentUtils;
import com.fenlerel.registration2.RegistrationTracker;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.util.DensityUtils;
import com.officeapp.SplashMe;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.AppInstallInfo;
import com.dalnevia.office.Component;
import com.dalnevia.office.EulaIntentFactory;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.googleAnaliticsTracker.ReferrerReceiver;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.monetization.EngagementNotification;
import com.dalnevia.office.monetization.PreferenceStore;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.ui.FullscreenDialog;
import com.dalnevia.office.ui.ModulesInitialScreen;
import com.dalnevia.office.util.DialogUtils;

import java.util.HashMap;

public class EulaActivity extends FragmentActivity implements PermissionRequestHost
{
    static final String TAG = "EulaActivity";
    static final boolean LOG_ENABLED = DebugFlags.isEnabled(DebugFlags.EULA_ACTIVITY_LOGS);

    /**
     * Both the launching intent's extras and the saved instance state use these keys; onCreate
     * reads saved state first, so extras carrying the module key override restored values.
     */
    private static final String BUNDLE_KEY_MODULE = "com.dalnevia.window.EulaActivity.module";
    private static final String BUNDLE_KEY_FILENAME = "com.dalnevia.window.EulaActivity.fileName";
    /**
     * Written only when startButton exists; when it is absent, getBoolean in onCreate yields false
     * and the button starts disabled.
     */
    private static final String BUNDLE_KEY_START_BUTTON_STATE = "START_BUTTON_STATE";
    /**
     * Null or Recognizer selects the animated layout; any other value selects the older layout
     * that names the file and is tinted with that module's style.
     */
    private Component module;
    private String fileName;
    /**
     * Applied to the button only in the animated branch of setupViews; in the older layout the
     * checkbox sets the enabled state instead.
     */
    private boolean startButtonEnabled = true;
    protected Button startButton;
    /**
     * Stays true until start is pressed in the older layout; it then becomes false, so the rebuild
     * uses the empty variant without terms, checkbox or tint.
     */
    private boolean showTerms = true;
    protected TextView descriptionText;
    protected TextView huaweiText;
    /**
     * Taken from the stored acceptance in onCreate and set in onAccepted; onResume checks it so
     * acceptance is not handled a second time.
     */
    private boolean eulaAlreadyAccepted;

    /**
     * Builds two anchors, terms and privacy, and substitutes them into a format string. Certain
     * build flavors pick a different label, privacy target or format resource. The mobiroo format
     * takes only the terms anchor.
     */
    private Spanned buildTermsText() {
        String tos = "<a href=\"" + PdfExportListener.EulaSettings.getTermsUrl();
        if (VersionCompatibilityUtils.isKddi())
            tos += ("\">" + getString(R.string.kddi_terms_of_use) + "</a>");
        else
            tos += "\">" + getString(R.string.terms_conds_eula) + "</a>";

        String privacy = "<a href=\"" + PdfExportListener.EulaSettings.privacyUrl + "\">" + getString(R.string.terms_conds_privacy_policy) + "</a>";
        if (VersionCompatibilityUtils.isKddi() || VersionCompatibilityUtils.isMobiroo()) {
            privacy = "<a href=\"" + Uri.parse(AppContext.get().getPackageName() + ".eula://terms-of-use" + "\">" + getString(R.string.terms_conds_privacy_policy) + "</a>");
        }
        // The default format's name comes from AnalyticsTracker at runtime; it is resolved in the
        // package that owns terms_conds_text. An unknown name yields id 0, and getString then
        // throws Resources.NotFoundException, but only in the default branch.
        String packageName = getResources().getResourcePackageName(R.string.terms_conds_text);
        int id = getResources().getIdentifier(AnalyticsTracker.getTermsTextResourceName(), "string", packageName);
        String str;
        if (VersionCompatibilityUtils.isMobiroo()) {
            str = getString(R.string.terms_conds_text_mobiroo, tos);
        } else {
            if (VersionCompatibilityUtils.isSharp()) {
                str = getString(R.string.terms_conds_text_sharp, tos, privacy);
            } else {
                str = getString(id, tos, privacy);
            }
        }
        // Html.fromHtml treats raw newlines as plain whitespace, so they are turned into br tags
        // to keep the line breaks of the resource text.
        String s = str.replaceAll("\n", "<br/>");
        return Html.fromHtml(s);
    }

    /**
     * Fills whichever layout is current. In the animated branch it uses bannerImage and
     * descriptionLayout, so setupRecognizerLayout must look those up before calling it. In the
     * older branch it calls setContentView itself, choosing among three layouts. Both branches end
     * by wiring the start button.
     */
    private void setupViews() {
        if (module == Component.Recognizer || module == null) {
            startButton = (Button) findViewById(R.id.button_start);
            startButtonShadow = findViewById(R.id.start_button_shadow);
            // Restores the enabled state saved across recreation; bringToFront keeps the button
            // drawn above views that overlap it in the layout.
            startButton.setEnabled(startButtonEnabled);
            startButton.bringToFront();
            Spanned spanned = buildTermsText();

            // With the vendor flag set in onCreate, an extra text is shown, the banner is moved
            // 15dp down and the description area gets its own background color.
            if (isHuawei) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bannerImage.getLayoutParams();
                huaweiText = (TextView) findViewById(R.id.huawei_text);
                huaweiText.setVisibility(View.VISIBLE);
                params.setMargins(0, DensityUtils.dpToPx(15), 0, 0);
                bannerImage.setLayoutParams(params);
                bannerImage.invalidate();
                descriptionLayout.setBackgroundResource(R.color.eula_description_background_color);
            }

            descriptionText = (TextView) findViewById(R.id.description_text);
            descriptionText.setText(spanned);
            descriptionText.setLinksClickable(true);
            // Without LinkMovementMethod the anchor spans are drawn but taps on them do nothing.
            descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

            // Branded and OEM builds get the same 15dp banner offset, plus a highlight color for
            // pressed links.
            if (VersionCompatibilityUtils.isBrandedBuild() || VersionCompatibilityUtils.isOemBuild()) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bannerImage.getLayoutParams();
                params.setMargins(0, DensityUtils.dpToPx(15), 0, 0);
                bannerImage.setLayoutParams(params);
                bannerImage.invalidate();
                descriptionText.setHighlightColor(getResources().getColor(R.color.fb_textColorHint));
            }

            eulaText2 = (TextView) findViewById(R.id.eula_text2);
            // Chain: slideDown starts after 800 ms, then slideUp runs with its own 1200 ms offset,
            // then the text hides and the three icons zoom in one after another, each started by
            // the previous one's end.
            final Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_anim);
            final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_anim);
            slideDown.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
            slideDown.setStartOffset(800);
            slideUp.setStartOffset(1200);
            eulaText2.startAnimation(slideDown);


            androidIcon = (ImageView) findViewById(R.id.icon_android);
            final Animation animationAndroid = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_anim);
            iosIcon = (ImageView) findViewById(R.id.icon_ios);
            final Animation animationIos = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_anim);
            windowsIcon = (ImageView) findViewById(R.id.icon_windows);
            final Animation animationWindows = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_anim);

            // On API 15 and lower the outer icons get explicit left and right gravity inside their
            // LinearLayout.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) androidIcon.getLayoutParams();
                LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) windowsIcon.getLayoutParams();
                layoutParams.gravity = Gravity.LEFT;
                androidIcon.setLayoutParams(layoutParams);
                layoutParams1.gravity = Gravity.RIGHT;
                windowsIcon.setLayoutParams(layoutParams1);
            }

            // Each AnimationEndListener starts the next step only when the previous animation
            // ends, so the steps run in sequence and never overlap.
            slideDown.setAnimationListener(new AnimationEndListener(new Runnable() {
                public final void run() {
                    eulaText2.startAnimation(slideUp);
                }
            }));
            slideUp.setAnimationListener(new AnimationEndListener(new Runnable() {
                public final void run() {
                    eulaText2.setVisibility(View.INVISIBLE);
                    androidIcon.setVisibility(View.VISIBLE);
                    androidIcon.startAnimation(animationAndroid);
                }
            }));
            animationAndroid.setAnimationListener(new AnimationEndListener(new Runnable() {
                public final void run() {
                    iosIcon.setVisibility(View.VISIBLE);
                    iosIcon.startAnimation(animationIos);
                }
            }));
            animationIos.setAnimationListener(new AnimationEndListener(new Runnable() {
                public final void run() {
                    windowsIcon.setVisibility(View.VISIBLE);
                    windowsIcon.startAnimation(animationWindows);
                }
            }));
        } else {
            // The vendor flag takes priority over showTerms; its layout shows the extra text and
            // never shows the checkbox.
            if (isHuawei) {
                setContentView(R.layout.eula_activity_old_huawei);
                huaweiText = (TextView) findViewById(R.id.huawei_text);
                huaweiText.setVisibility(View.VISIBLE);
            } else if (showTerms) {
                setContentView(R.layout.eula_activity_old);
            } else {
                setContentView(R.layout.eula_activity_old_empty);
            }

            // In multi-window mode the banner and opening layout keep only a quarter of their top
            // margin; reduceTopMargin ignores null views.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isInMultiWindowMode()) {
                    reduceTopMargin(bannerImage);
                    reduceTopMargin(openingLayout);
                }
            }

            // Outside the vendor flag the checkbox drives the start button directly: checking
            // enables it and unchecking disables it.
            if (showTerms) {

                TextView titleText = (TextView) findViewById(R.id.title_text);

                descriptionText = (TextView) findViewById(R.id.description_text);

                final CheckBox checkBox = (CheckBox) findViewById(R.id.description_checkbox);
                Spanned spanned = buildTermsText();

                titleText.setText(R.string.terms_conds_title);

                startButton = (Button) findViewById(R.id.button_start);
                if (!isHuawei) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                            startButton.setEnabled(checked);
                        }
                    });
                }

                descriptionText.setText(spanned);
                descriptionText.setLinksClickable(true);
                descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            findViewById(R.id.opening_text).setVisibility(View.VISIBLE);
            findViewById(R.id.opening_label).setVisibility(View.VISIBLE);
            // The label's format gets an empty argument; the file name goes into the separate
            // opening_text view instead.
            if (module != Component.Download)
                ((TextView) findViewById(R.id.opening_label)).setText(getString(R.string.opening_file, ""));
            else
                ((TextView) findViewById(R.id.opening_label)).setText(getString(R.string.file_downloading_title2, ""));
            ((TextView) findViewById(R.id.opening_text)).setText(fileName);

            // The module style supplies the background color resource and the banner icon used
            // below.
            ModulesInitialScreen.ModuleStyle style = ModulesInitialScreen.getModuleStyle(module);

            findViewById(R.id.layout_root).setBackgroundResource(style.backgroundRes);

            // Tint the start button with the module color
            if (showTerms) {
                // StateListDrawable uses the first state set that matches. The empty set matches
                // every state, so it must come after the selected and focused entries. Those two
                // entries use the module color composited through ColorUtils.compositeColors.
                final StateListDrawable drawable = new StateListDrawable();
                final ColorDrawable selectedBackground = new ColorDrawable(android.support.v4.graphics.ColorUtils.compositeColors(ContextCompat.getColor(this, style.backgroundRes), -1));
                final ColorDrawable unselectedBackground = new ColorDrawable(ContextCompat.getColor(this, style.backgroundRes));
                drawable.addState(new int[]{android.R.attr.state_selected}, selectedBackground);
                drawable.addState(new int[]{android.R.attr.state_focused}, selectedBackground);
                drawable.addState(new int[]{}, unselectedBackground);
                // An alpha of 0xA0 is 160 out of 255, so the tinted button lets part of the
                // background show through.
                drawable.setAlpha(0xA0);
                // View.setBackground exists only from API 16, so older releases use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    findViewById(R.id.button_start).setBackgroundDrawable(drawable);
                else
                    findViewById(R.id.button_start).setBackground(drawable);
            }
            ((ImageView) findViewById(R.id.office_banderol)).setImageResource(style.iconRes);

            // With enlarged fonts, a 60dp bottom margin is added to the description layout when
            // that view exists in the current layout.
            if (getResources().getConfiguration().fontScale > 1) {
                RelativeLayout descLayout = (RelativeLayout) findViewById(R.id.description_layout);
                if (descLayout != null) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) descLayout.getLayoutParams();
                    params.setMargins(0, 0, 0, DensityUtils.dpToPx(60));
                    descLayout.setLayoutParams(params);
                    descLayout.invalidate();
                }
            }
        }

        // Shared by both layouts. It ignores taps while disabled and stops the icon animations.
        // Only the animated layout ever sets eulaText2, so it stands for all four animated views.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!startButton.isEnabled())
                    return;
                if (eulaText2 != null) {
                    eulaText2.clearAnimation();
                    androidIcon.clearAnimation();
                    iosIcon.clearAnimation();
                    windowsIcon.clearAnimation();
                }
                // A null module in the animated layout swaps the whole screen for the launch
                // drawable while the acceptance runs.
                if (rootLayout != null && module == null) {
                    rootLayout.removeAllViews();
                    rootLayout.setBackground(DialogUtils.getDrawable(R.drawable.eula_launch_screen));
                }
                // Older layout: showTerms is cleared and the screen rebuilt before acceptance,
                // because updateLayout returns early once acceptance is stored.
                if (module != Component.Recognizer && module != null) {
                    showTerms = false;
                    updateLayout();
                }
                // A zero delay still moves acceptance and the referrer launch out of the click
                // callback into a later message on AppContext.HANDLER.
                AppContext.HANDLER.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        onAccepted();
                        launchReferrerIntent(EulaActivity.this);
                    }
                }, 0);
            }
        });
    }

    /**
     * Hook for subclasses; here it returns true, so onCreate and onResume always run their
     * acceptance logic.
     */
    protected boolean shouldShowEula() {
        return true;
    }

    /**
     * Clears the closed flag on each resume. If acceptance was stored while this instance had not
     * handled it, the launch proceeds as if start were pressed.
     */
    protected void onResume() {
        super.onResume();
        PdfExportListener.EulaSettings.eulaActivityClosed = false;
        // continue if the EULA was accepted in the meantime
        if (shouldShowEula())
            if (PdfExportListener.EulaSettings.isEulaAccepted() && !eulaAlreadyAccepted)
                onAccepted();
    }

    /**
     * The event label depends on whether the intent's action is the dormant-user notification
     * action. eulaAlreadyAccepted is set before launching so a later onResume does not repeat this
     * path.
     */
    private void onAccepted() {
        Intent intent = getIntent();
        boolean dormant = intent != null &&
                "com.fenlerel.ACTION_DORMANT_USER_NOTIFICATION".equals(intent.getAction());

        PdfExportListener.EulaSettings.setEulaAccepted();
        eulaAlreadyAccepted = true;
        StatManager.setStatus(1);
        if (dormant)
            StatManager.trackEvent(StatArg.Category.ModuleType.NORMAL, "DormantEULA", "accepted");
        else
            StatManager.trackEvent(StatArg.Category.ModuleType.NORMAL, "EULA", "accepted");
        RegistrationTracker.onEulaAccepted();

        launchAndFinish();
    }

    // true if this activity is to finish before we return from onCreate()
    private boolean shouldFinish = false;

    private TextView eulaText2;
    protected View startButtonShadow;
    private ImageView androidIcon;
    private ImageView iosIcon;
    private ImageView windowsIcon;

    /**
     * Adapts an animation listener to a Runnable that runs only on animation end; a null callback
     * makes it a no-op.
     */
    private final class AnimationEndListener implements Animation.AnimationListener {
        private final Runnable callback;

        AnimationEndListener(final Runnable callback) {
            this.callback = callback;
        }

        public final void onAnimationStart(final Animation animation) {
        }

        public final void onAnimationEnd(final Animation animation) {
            if (callback != null)
                callback.run();
        }

        public final void onAnimationRepeat(final Animation animation) {
        }
    }

    /**
     * The RTL and vendor flags are read before any layout is built, since both setup paths branch
     * on them. Small screens are locked to sensor portrait.
     */
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shouldFinish = false;
        isRtl = VersionCompatibilityUtils.getInstance().getLayoutDirection(getResources().getConfiguration()) == View.LAYOUT_DIRECTION_RTL;
        this.isHuawei = VersionCompatibilityUtils.isHuawei();

        if (FullscreenDialog.isSmallScreen(getResources().getConfiguration())) {
            DialogUtils.lockOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        eulaAlreadyAccepted = PdfExportListener.EulaSettings.isEulaAccepted();

        if (shouldShowEula()) {
            if (savedInstanceState != null) {
                this.module = (Component) savedInstanceState.getSerializable(BUNDLE_KEY_MODULE);
                this.fileName = savedInstanceState.getString(BUNDLE_KEY_FILENAME, null);
            }

            final Bundle extras = getIntent().getExtras();
            // Intent extras override restored values only when they carry the module key; the file
            // name is then read even if absent, giving null.
            if (extras != null && extras.containsKey(BUNDLE_KEY_MODULE)) {
                this.module = (Component) (extras.getSerializable(BUNDLE_KEY_MODULE));
                this.fileName = extras.getString(BUNDLE_KEY_FILENAME);
            }

            // These calls run on every creation that shows the screen, before the check for
            // whether an agreement is required.
            EngagementNotification.trackAppOpened(true);
            DormantUserNotification.getInstance();

            // if no EULA is required, just launch the next screen
            if (!PdfExportListener.EulaSettings.isEulaRequired() && !PdfExportListener.EulaSettings.isSecondaryEulaRequired()) {
                if (module == null) {
                    shouldFinish = true;
                    AppContext.HANDLER.postDelayed(new Runnable() {
                        public final void run() {
                            launchAndFinish();
                        }
                    }, 333);
                    return;
                } else {
                    launchAndFinish();
                    return;
                }
            }

            // Records in its own preference file that the agreement screen was shown.
            preferences = new PreferenceStore("com.dalnevia.office.EULAconfirmed");
            preferences.putBoolean("EulaShown", true);
        }

        if (savedInstanceState != null)
            startButtonEnabled = savedInstanceState.getBoolean(BUNDLE_KEY_START_BUTTON_STATE);

        // The theme is set before updateLayout so inflated views pick up its attributes.
        setTheme(R.style.Theme_SplashScreen);
        updateLayout();
    }

    /**
     * Only the no-agreement path with no module sets shouldFinish, so only that activity finishes
     * as soon as it leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (shouldFinish)
            finish();
    }

    /**
     * Layout for the animated path; subclasses may supply another id.
     */
    protected int getLayoutId() {
        return R.layout.eula_activity;
    }

    /**
     * Module and file name are saved only for a non-null module, so a null module restores as null
     * without extra handling.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (module != null) {
            outState.putSerializable(BUNDLE_KEY_MODULE, module);
            outState.putString(BUNDLE_KEY_FILENAME, fileName);
        }

        if (startButton != null)
            outState.putBoolean(BUNDLE_KEY_START_BUTTON_STATE, startButton.isEnabled());
    }

    /**
     * Returns false when already finishing or when a storage-permission request was started;
     * launchAndFinish then keeps the activity open. For example, flags NEW_TASK plus
     * LAUNCH_ADJACENT become NEW_TASK plus MULTIPLE_TASK. XOR is applied only after the bit is
     * known to be set, so it always clears the bit.
     */
    final boolean launchNextScreen() {
        if (isFinishing())
            return false;
        if (getIntent().getParcelableExtra("com.dalnevia.office.LAUNCHER_INTENT") != null) {
            final Intent intent = (Intent) getIntent().getParcelableExtra("com.dalnevia.office.LAUNCHER_INTENT");
            intent.putExtra("SKIP_MODULE_INITIAL_SCREEN", true);

            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) == Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
                intent.setFlags(intent.getFlags() ^ Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);

            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            AppInstallInfo.addExtras(intent);

            intent.putExtra("isFromEula", true);

            if (VersionCompatibilityUtils.isKddi()) {
                KddiIntentUtils.addKddiExtras(this, intent);
            }

            // The permission check runs before startActivity. A SecurityException gets a second
            // check; if that also declines, the exception is dropped and the method still returns
            // true.
            try {
                if (requestStoragePermission(intent))
                    return false;
                startActivity(intent);
            }
            catch (SecurityException e) {
                if (requestStoragePermission(intent))
                    return false;
            }
        } else {
            // When started for a result, nothing is launched; returning true finishes this
            // activity and control goes back to the caller.
            if (this.getCallingActivity() == null) {
                final Intent intent = new Intent(this, HomeBrowserActivity.class);
                DialogUtils.prepareIntent(this, intent, Intent.ACTION_MAIN);

                if (VersionCompatibilityUtils.isKddi()) {
                    KddiIntentUtils.addKddiExtras(this, intent);
                }

                // setFlags replaces any flags added by prepareIntent with NEW_TASK alone.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        return true;
    }

    /**
     * Requests write-storage access only on API 23 and later, when it is not held, when the intent
     * has data, and when FileEntryFactory says that data needs it. The callback is registered
     * before the request so onRequestPermissionsResult can find it.
     */
    private boolean requestStoragePermission(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !AppContext.hasStoragePermission() && intent.getData() != null) {
            if (!FileEntryFactory.needsNoStoragePermission(intent.getData())) {
                addOnRequestPermissionResultRunnable(RequestPermissionActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
                        new StoragePermissionCallback(this, this, intent));

                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                VersionCompatibilityUtils.getInstance().requestPermissions(this, perms, RequestPermissionActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                return true;
            }
        }
        return false;
    }

    /**
     * Finishing only on success leaves the activity alive while a permission request is pending,
     * so the stored callback can still be delivered.
     */
    private void launchAndFinish() {
        if (launchNextScreen())
            finish();
    }

    /**
     * One callback per request code, created lazily; registering again for the same code replaces
     * the earlier one.
     */
    private HashMap<Integer, PermissionResultCallback> permissionCallbacks;

    @Override
    public void addOnRequestPermissionResultRunnable(int requestCode, PermissionResultCallback onPermissionResult) {
        if (permissionCallbacks == null)
            permissionCallbacks = new HashMap<Integer, PermissionResultCallback>();

        permissionCallbacks.put(requestCode, onPermissionResult);
    }

    /**
     * The callback is removed so it fires only once. An empty result array, as from a cancelled
     * request, counts as denied; codes with no callback go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionCallbacks != null) {
            PermissionResultCallback callback = permissionCallbacks.remove(requestCode);
            if (callback != null) {
                callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebuilds the layout for the new configuration; the assertion checks that resources already
     * reflect it, which the height-based sizing relies on.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiUtils.assertTrue(newConfig.equals(getResources().getConfiguration()));

        updateLayout();
    }

    /**
     * updateLayout checks this, so once acceptance is stored, later configuration or multi-window
     * changes do not rebuild the screen.
     */
    protected boolean isEulaAccepted() {
        return PdfExportListener.EulaSettings.isEulaAccepted();
    }

    private PreferenceStore preferences;
    private RelativeLayout rootLayout;
    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private LinearLayout descriptionLayout;
    private ImageView officeBanner;
    protected View emptyView;
    protected View separator;
    protected View infoMessage;
    private boolean isRtl;
    private ImageView bannerImage;
    private FrameLayout animationFrame;
    private LinearLayout openingLayout;
    private boolean isHuawei;

    /**
     * Called from onCreate, the start button, configuration changes and multi-window changes. The
     * older path finds the opening views and then calls setupViews, which may call setContentView
     * again.
     */
    private void updateLayout() {
        if (isEulaAccepted())
            return;

        if ((module == Component.Recognizer || module == null))
            setupRecognizerLayout();
        else {
            if (isHuawei)
                setContentView(R.layout.eula_activity_old);
            else
                setContentView(R.layout.eula_activity_old);
            findOpeningViews();
            setupViews();
        }
    }

    /**
     * Looks up the views that setupViews and the height logic need, then applies height bands.
     * Example: screenHeightDp 420 falls in the 400 to 449 band, gets a 10dp banner margin because
     * it is under 500, and has its banner resized by adjustForScreenHeight. At 480 the second
     * layout is placed below the first and the separator is hidden.
     */
    protected void setupRecognizerLayout() {
        setContentView(getLayoutId());

        firstLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        secondLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);

        SplashMe.setupPolicy(this);

        emptyView = findViewById(R.id.eula_empty_view);
        infoMessage = findViewById(R.id.eula_info_message);
        bannerImage = (ImageView) findViewById(R.id.office_banderol);
        animationFrame = (FrameLayout) findViewById(R.id.animation_frame);
        separator = findViewById(R.id.separator);

        ViewGroup.LayoutParams firstLayoutParams;
        ViewGroup.LayoutParams secondLayoutParams;

        firstLayoutParams = firstLayout.getLayoutParams();
        secondLayoutParams = secondLayout.getLayoutParams();
        int margin16 = DensityUtils.dpToPx(16);
        setupViews();
        if (eulaAlreadyAccepted) {
            setBannerTopMargin();
        }

        Configuration configuration = getResources().getConfiguration();
        if (configuration.screenHeightDp < 500) {
            setBannerTopMargin();
        }
        if (configuration.screenHeightDp < 300) {
            adjustForScreenHeight(configuration, secondLayout);
        } else if (configuration.screenHeightDp < 400) {
            if (isRtl) {
                ((RelativeLayout.LayoutParams) secondLayout.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.linearLayout1);
                infoMessage.setPadding(margin16, 0, 0, 0);
            } else {
                ((RelativeLayout.LayoutParams) secondLayout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.linearLayout1);
                infoMessage.setPadding(0, 0, margin16, 0);
            }
            ((RelativeLayout.LayoutParams) secondLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);

            adjustForScreenHeight(configuration, secondLayout);

            secondLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            secondLayout.setLayoutParams(secondLayoutParams);
        } else if (configuration.screenHeightDp < 450) {
            adjustForScreenHeight(configuration, secondLayout);
        } else {
            if (isRtl) {
                ((RelativeLayout.LayoutParams) secondLayout.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
            } else {
                ((RelativeLayout.LayoutParams) secondLayout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
            }
            ((RelativeLayout.LayoutParams) secondLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.linearLayout1);

            separator.setVisibility(View.GONE);
        }

        // Posted so it runs after the current call, when the button and shadow params exist. On N
        // and later it uses full width in multi-window without a fixed width, otherwise the
        // dimension width; the shadow always copies the button width.
        AppContext.HANDLER.post(new Runnable() {
            public final void run() {
                ViewGroup.LayoutParams buttonParams = startButton.getLayoutParams();
                ViewGroup.LayoutParams shadowParams = startButtonShadow.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (isInMultiWindowMode() && !VersionCompatibilityUtils.hasFixedStartButtonWidth()) {
                        buttonParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        // Makes the separator visible again, including after the 450dp-and-up band
                        // hid it.
                        separator.setVisibility(View.VISIBLE);
                        buttonParams.width = (int) getResources().getDimension(R.dimen.eula_screen_start_button_width);
                    }
                }
                shadowParams.width = buttonParams.width;
                startButton.postInvalidate();
                startButton.requestLayout();
                startButtonShadow.postInvalidate();
                startButtonShadow.requestLayout();
            }
        });

        AppContext.HANDLER.post(new Runnable() {
            public final void run() {
                ViewGroup.LayoutParams buttonParams = startButton.getLayoutParams();
                ViewGroup.LayoutParams shadowParams = startButtonShadow.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (isInMultiWindowMode() && !VersionCompatibilityUtils.hasFixedStartButtonWidth()) {
                        buttonParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        buttonParams.width = (int) getResources().getDimension(R.dimen.eula_screen_start_button_width);
                    }
                }
                shadowParams.width = buttonParams.width;
                startButton.postInvalidate();
                startButton.requestLayout();
                startButtonShadow.postInvalidate();
                startButtonShadow.requestLayout();
            }
        });
        rootLayout.postInvalidate();
    }

    /**
     * Rebuilds the layout and removes the fullscreen flag while in multi-window, restoring it
     * otherwise.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        updateLayout();
        applyFullscreen(isInMultiWindowMode);
    }

    public void applyFullscreen(boolean isInMultiWindowMode) {
        if (isInMultiWindowMode)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Sizes the square banner from the screen height. Example: 52 + 120 + 10 = 182dp is reserved.
     * At 350dp that leaves 168dp, minus 60dp for the animation frame gives 108dp, which is below
     * 133dp, so the banner is 108dp. At 280dp the frame is hidden and the banner is 98dp.
     */
    private boolean adjustForScreenHeight(Configuration configuration, LinearLayout layout) {
        Configuration config = AppContext.get().getResources()
                .getConfiguration();

        ViewGroup.LayoutParams bannerLayoutParams = bannerImage
                .getLayoutParams();

        int defaultSize = DensityUtils.dpToPx(133);
        int occupiedHeight = DensityUtils.dpToPx(52)
                + DensityUtils.dpToPx(50 + 50 + 20) + DensityUtils.dpToPx(10);


        int availableHeight = DensityUtils.dpToPx(configuration.screenHeightDp)
                - occupiedHeight;


        if (configuration.screenHeightDp < 320) {
            animationFrame.setVisibility(View.GONE);
        } else {
            availableHeight -= DensityUtils.dpToPx(60);
        }

        bannerLayoutParams.height = defaultSize;
        bannerLayoutParams.width = defaultSize;
        if (availableHeight < defaultSize) {
            bannerLayoutParams.height = availableHeight;
            bannerLayoutParams.width = availableHeight;
        }
        bannerImage.setLayoutParams(bannerLayoutParams);

        // A rule value of 0 removes the side anchor, so the layout is stacked below the first
        // layout in both text directions.
        if (isRtl) {
            ((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
        } else {
            ((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
        }
        ((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.linearLayout1);
        return true;
    }

    /**
     * Sets a 10dp top margin and zeroes the other margins.
     */
    private void setBannerTopMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bannerImage.getLayoutParams();
        params.setMargins(0, DensityUtils.dpToPx(10), 0, 0);
        bannerImage.setLayoutParams(params);
        bannerImage.invalidate();
    }

    /**
     * Keeps a quarter of the top margin (integer division, so 42px becomes 10px) and zeroes the
     * other margins.
     */
    private static void reduceTopMargin(View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(0, params.topMargin / 4, 0, 0);
            view.setLayoutParams(params);
            view.invalidate();
        }
    }

    private void findOpeningViews() {
        openingLayout = (LinearLayout) findViewById(R.id.opening_layout);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        officeBanner = (ImageView) findViewById(R.id.office_banderol);
    }

    /**
     * The closed flag is set both on back and on destroy, and cleared again in onResume.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PdfExportListener.EulaSettings.eulaActivityClosed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PdfExportListener.EulaSettings.eulaActivityClosed = true;
    }

    // opens the link saved by the install referrer, if any
    private static void launchReferrerIntent(EulaActivity activity) {
        // Any Throwable is caught and printed, so a failing referrer link cannot interrupt the
        // acceptance that already ran. With a stored name, the name-specific intent is used;
        // otherwise, or when that gives null, the URI-only intent is used.
        try {
            Uri uri = ReferrerReceiver.Referrer.getUri();
            if (uri != null) {
                Intent intent = null;
                String name = ReferrerReceiver.Referrer.getName();
                if (name != null)
                    intent = EulaIntentFactory.createIntent(uri, name);
                ActivityUtils.startActivitySafe(activity, intent == null ? EulaIntentFactory.createIntent(uri) : intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

package com.dalnevia.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.fenlerel.android.AppContext;

/**
 * What differs between devices and builds: the statics answer for this build (a plain build for no
 * carrier, store or OEM in particular); the instance ({@link #get()} / {@link #getInstance()}) wraps
 * calls that differ between API levels.
 */
public class VersionCompatibilityUtils
    {
    private static final VersionCompatibilityUtils INSTANCE = new VersionCompatibilityUtils();

    protected VersionCompatibilityUtils()
        {
        }

    public static VersionCompatibilityUtils get()
        {
        return INSTANCE;
        }

    public static VersionCompatibilityUtils getInstance()
        {
        return INSTANCE;
        }

    // Build flavours: this is the plain build.

    public static boolean isKddi()
        {
        return false;
        }

    public static boolean isKddiBuild()
        {
        return false;
        }

    public static boolean isMobiroo()
        {
        return false;
        }

    public static boolean isBrandedBuild()
        {
        return false;
        }

    public static boolean isOemBuild()
        {
        return false;
        }

    /** Activity tracking is a requirement of some store builds only. */
    public static boolean isTrackingRequired()
        {
        return false;
        }

    public static boolean requiresThemeSetup()
        {
        return false;
        }

    public static boolean skipsFileFilters()
        {
        return false;
        }

    public static boolean shouldInitPromoTimer()
        {
        return false;
        }

    /** Devices with a mounted remote-shares folder (none on a plain build). */
    public static boolean hasRemoteShares()
        {
        return false;
        }

    // Devices.

    public static boolean isSharp()
        {
        return "SHARP".equalsIgnoreCase(Build.MANUFACTURER);
        }

    /** The plain build shows the fallback image when a banner fails. */
    public static boolean isFallbackBannerDisabled()
        {
        return false;
        }

    public static boolean isHuawei()
        {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
        }

    /** The start button keeps its width in multi-window mode on no known device. */
    public static boolean hasFixedStartButtonWidth()
        {
        return false;
        }

    // API-level wrappers.

    /** A view that draws dashed lines itself: drawn in software, where dash effects always show. */
    public void configureView(android.view.View view)
        {
        view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
        }

    /** Pixels per dp of the screen. */
    public double getScaleFactor()
        {
        return AppContext.get().getResources().getDisplayMetrics().density;
        }

    public int getLayoutDirection(Configuration configuration)
        {
        return configuration.getLayoutDirection();
        }

    public void requestPermissions(Activity activity, String[] permissions, int requestCode)
        {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

    public String getRemoteSharesPath()
        {
        return "";
        }

    public int getColor(int colorResId)
        {
        return ContextCompat.getColor(AppContext.get(), colorResId);
        }

    public void setImageAlpha(ImageView view, int alpha)
        {
        view.setImageAlpha(alpha);
        }

    /** Device-specific setup of an editor's activity: this plain build has none to do. */
    public void initActivity(Activity activity)
        {
        }

    /** An Android app running on a Chromebook. */
    public static boolean isChromebook()
        {
        return AppContext.get().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        }

    /** Whether the activity's window covers the status bar. */
    public boolean isFullscreen(Activity activity)
        {
        return activity != null && activity.getWindow() != null
                && (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        }

    /** The bar that offers missing fonts shows in this build. */
    public static boolean supportsMissingFontsAgitation()
        {
        return true;
        }

    /** Whether the app holds the runtime permission. */
    public boolean hasPermission(String permission)
        {
        return ContextCompat.checkSelfPermission(AppContext.get(), permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }

    public boolean isInMultiWindowMode(Activity activity)
        {
        return android.os.Build.VERSION.SDK_INT >= 24 && activity.isInMultiWindowMode();
        }

    /** Brings this app's task with that id to the front. */
    public void moveTaskToFront(int taskId)
        {
        android.app.ActivityManager am = (android.app.ActivityManager) AppContext.get().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        if (am != null)
            am.moveTaskToFront(taskId, 0);
        }
    
    public android.graphics.Typeface createTypefaceFromFile(java.io.File file)
        {
        return android.graphics.Typeface.createFromFile(file);
        }

    /** Devices the fonts promotion is forced on: none. */
    public static boolean isFontsPromoDevice()
        {
        return false;
        }

    /** Hides the soft keyboard shown for the view's window. */
    public void hideSoftInput(android.view.View view)
        {
        if (view == null)
            return;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    /** Draws the drawable over the view (a badge in its corner); null removes it. */
    public void setForeground(android.view.View view, android.graphics.drawable.Drawable drawable)
        {
        view.setForeground(drawable);
        }

    /** Whether the About screen leaves out the privacy policy: this build shows it. */
    public static boolean hidesPrivacyPolicy()
        {
        return false;
        }

    /** Whether scrolling views may use the scroll offsets of newer APIs (API 21 on). */
    public static boolean hasNewerApi()
        {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }

    /** Whether the program runs as on a desktop (a Chromebook, or a device in a desk dock). */
    public static boolean isDesktopMode()
        {
        int mode = AppContext.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return isChromebook() || mode == Configuration.UI_MODE_TYPE_DESK;
        }

    /** Whether the screen is large or extra large. */
    public static boolean isLargeScreen()
        {
        int size = AppContext.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

    /** A view that zooms and scrolls its content itself: it takes keys and shows no scroll bars of its own. */
    public void setupView(android.view.View view)
        {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        }
    }

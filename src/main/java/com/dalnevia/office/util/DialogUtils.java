package com.dalnevia.office.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dalnevia.android.ui.ViewUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.util.net.NetworkUtils;

import java.util.concurrent.Executor;

/**
 * Shared helpers for dialogs, drawables, intents and installed packages.
 */
public final class DialogUtils
    {
    private static final String TAG = "DialogUtils";

    /** Executor for background loads (thumbnails and the like). */
    public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final Executor BACKGROUND_EXECUTOR = executor;
    public static final Executor EXECUTOR = executor;

    private DialogUtils()
        {
        }

    /**
     * Shows the dialog unless its activity is already finishing; a window that is gone is logged,
     * not thrown.
     */
    public static void showDialog(Dialog dialog)
        {
        if (dialog == null)
            return;
        Activity activity = ViewUtils.getActivity(dialog.getContext());
        if (activity != null && activity.isFinishing())
            return;
        try
            {
            dialog.show();
            }
        catch (WindowManager.BadTokenException e)
            {
            Log.w(TAG, "dialog not shown", e);
            }
        }

    /** Dismisses the dialog fragments the activity shows. */
    public static void dismissDialogs(Activity activity)
        {
        if (!(activity instanceof android.support.v4.app.FragmentActivity))
            return;
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments())
            {
            if (f instanceof android.support.v4.app.DialogFragment)
                ((android.support.v4.app.DialogFragment) f).dismissAllowingStateLoss();
            }
        }

    /**
     * A back press while a dialog fragment is shown closes the topmost one (true); with none, or
     * when only asked (dismiss false), nothing is closed.
     */
    public static boolean handleBackPressed(Activity activity, boolean dismiss)
        {
        if (!(activity instanceof android.support.v4.app.FragmentActivity))
            return false;
        java.util.List<android.support.v4.app.Fragment> fragments = ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--)
            {
            android.support.v4.app.Fragment f = fragments.get(i);
            if (f instanceof android.support.v4.app.DialogFragment && f.isVisible())
                {
                if (dismiss)
                    ((android.support.v4.app.DialogFragment) f).dismissAllowingStateLoss();
                return true;
                }
            }
        return false;
        }

    /** A dialog of the activity was closed: the soft keyboard it may have opened goes too. */
    public static void onDialogDismissed(Activity activity)
        {
        if (activity == null || activity.getCurrentFocus() == null)
            return;
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }

    /**
     * Offers the fonts package: its download starts (download) when the user agrees; cancel runs
     * when given and the user declines.
     */
    public static void showFontsDialog(android.content.Context context, final Runnable download, final Runnable cancel)
        {
        showDialog(new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(com.dalnevia.office.officeCommon.R.string.download_fonts_package)
                .setMessage(com.dalnevia.office.officeCommon.R.string.download_fonts_description)
                .setPositiveButton(com.dalnevia.office.officeCommon.R.string.ok, new android.content.DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                        {
                        download.run();
                        }
                    })
                .setNegativeButton(com.dalnevia.office.officeCommon.R.string.cancel, cancel == null ? null : new android.content.DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                        {
                        cancel.run();
                        }
                    })
                .create());
        }

    /** The store page at the uri. */
    public static Intent createStoreIntent(Uri uri)
        {
        return new Intent(Intent.ACTION_VIEW, uri);
        }

    /** Offers the dictionary app (its name) from its store page (url). */
    public static void showDictionaryPromo(final Activity activity, final String name, final String url, String analyticsName)
        {
        showDialog(new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(activity.getString(com.fenlerel.office.common.R.string.install_sth, name))
                .setPositiveButton(com.fenlerel.office.common.R.string.install_button, new android.content.DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                        {
                        com.fenlerel.util.ActivityUtils.startSafely(activity, createStoreIntent(Uri.parse(url)));
                        }
                    })
                .setNegativeButton(com.dalnevia.office.officeCommon.R.string.cancel, null)
                .create());
        }

    /** Ads for installing apps may be shown among the native ads. */
    public static boolean isAppInstallAdAllowed()
        {
        return true;
        }

    /** Web links in the app's screens may open: this build restricts none. */
    public static boolean areLinksEnabled()
        {
        return true;
        }

    /** A property of the build (its branch, its target); none is recorded in this build. */
    public static String getBuildProperty(String name)
        {
        return null;
        }

    /** Memory ran low after a screen closed: lets the VM reclaim what the screen held. */
    public static void handleLowMemory()
        {
        System.gc();
        }

    /** As {@link #showDialog(Dialog)}. */
    public static void show(Dialog dialog)
        {
        showDialog(dialog);
        }

    public static Drawable getDrawable(int resId)
        {
        return ContextCompat.getDrawable(AppContext.get(), resId);
        }

    /** A dialog window background: its own copy, so that changes to it stay with one window. */
    public static Drawable prepareBackground(Drawable background)
        {
        return background == null ? null : background.mutate();
        }

    /** Settings every dialog window gets: the window resizes for the soft keyboard. */
    public static void applyWindowSettings(android.view.Window window)
        {
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

    /** The screen's size class (Configuration.SCREENLAYOUT_SIZE_*) that dialogs lay themselves out for. */
    public static int getLayoutState()
        {
        return AppContext.get().getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
        }

    /** The drawable resource drawn into a bitmap of the given size. */
    public static Bitmap getBitmap(int resId, int width, int height)
        {
        Drawable drawable = getDrawable(resId);
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, true);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (drawable != null)
            {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
            }
        return bitmap;
        }

    /** Whether the device has a navigation bar: null lets the system's own answer stand. */
    public static Boolean getNavigationBarOverride()
        {
        return null;
        }

    /** The navigation bar lies on the left (insets only on that side, a landscape phone). */
    public static boolean hasLeftNavigationBar(android.graphics.Rect insets)
        {
        return insets.left > 0 && insets.right == 0;
        }

    /** The drawable resource as a bitmap of its own size; null when it is not a bitmap. */
    public static Bitmap loadBitmap(int resId)
        {
        return android.graphics.BitmapFactory.decodeResource(AppContext.get().getResources(), resId);
        }

    /** The app's launcher activity (the one the home screen starts); null when it has none. */
    public static ComponentName getLauncherComponent()
        {
        Intent intent = AppContext.get().getPackageManager().getLaunchIntentForPackage(AppContext.get().getPackageName());
        return intent != null ? intent.getComponent() : null;
        }

    /** A copy of the bitmap with its corners rounded by the given radius in pixels. */
    public static Bitmap roundCorners(Bitmap bitmap, int radius)
        {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return out;
        }

    public static void lockOrientation(Activity activity, int orientation)
        {
        activity.setRequestedOrientation(orientation);
        }

    /** Readies an intent that starts an activity of this app afresh with the given action. */
    public static void prepareIntent(Activity activity, Intent intent, String action)
        {
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

    /** Whether the key moves the focus upwards: DPAD up, or shift+tab. */
    public static boolean isUpNavigation(KeyEvent event)
        {
        if (event == null)
            return false;
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_DPAD_UP || (code == KeyEvent.KEYCODE_TAB && event.isShiftPressed());
        }

    public static boolean isNetworkAvailable()
        {
        return NetworkUtils.isConnected();
        }

    public static boolean isConnectionAvailable()
        {
        return isNetworkAvailable();
        }

    public static boolean isAppInstalled(String packageName)
        {
        return isPackageInstalled(packageName);
        }

    public static boolean isPackageInstalled(String packageName)
        {
        try
            {
            AppContext.get().getPackageManager().getPackageInfo(packageName, 0);
            return true;
            }
        catch (PackageManager.NameNotFoundException e)
            {
            return false;
            }
        }

    /** Starts the package's launcher activity; false when it has none. */
    public static boolean launchPackage(String packageName)
        {
        Intent intent = AppContext.get().getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null)
            return false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
            {
            AppContext.get().startActivity(intent);
            return true;
            }
        catch (RuntimeException e)
            {
            Log.w(TAG, "cannot launch " + packageName, e);
            return false;
            }
        }

    public static Intent createViewIntent(Uri uri)
        {
        return new Intent(Intent.ACTION_VIEW, uri);
        }

    /** Hands a file to an app that edits its type (an edited picture comes back as a result). */
    public static Intent createIntent(Uri uri, String mime)
        {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
        }

    /** The activity that handles the file browser's BROWSE intents. */
    public static ComponentName getFileBrowserComponent()
        {
        return new ComponentName(AppContext.get(), "com.dalnevia.office.files.HomeBrowserActivity");
        }

    /** Runs on the main thread; a null runnable is skipped. */
    public static void post(Runnable runnable)
        {
        if (runnable != null)
            AppContext.handler.post(runnable);
        }

    /** The installed build's version code. */
    public static int getBuildCode()
        {
        return SystemUtils.getVersionCode();
        }

    /** The current locale, e.g. "en_US". */
    public static String getLocale()
        {
        return AppContext.get().getResources().getConfiguration().locale.toString();
        }
    
    /** Whether apps of the package may be offered in the share and app pickers: any but this one. */
    public static boolean isPackageAllowed(String packageName)
        {
        return packageName != null && !packageName.equals(AppContext.get().getPackageName());
        }

    /** Whether the screen is a tablet's (smallest width 600dp or more). */
    public static boolean isTablet(android.content.Context context, boolean unused)
        {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }

    public static void setOrientation(android.app.Activity activity, int orientation)
        {
        activity.setRequestedOrientation(orientation);
        }
    
    /** The drawable resource, themed for the activity. */
    public static android.graphics.drawable.Drawable loadDrawable(android.app.Activity activity, int resId)
        {
        return android.support.v4.content.ContextCompat.getDrawable(activity, resId);
        }
    
    /** Opens the store page of an app (link), tagged with the referrer when one is given. */
    public static void openMarket(android.app.Activity activity, String appTitle, String link, String referrer)
        {
        if (link == null)
            return;
        String url = link;
        if (referrer != null)
            url += (url.contains("?") ? "&" : "?") + "referrer=" + android.net.Uri.encode(referrer);
        com.fenlerel.util.ActivityUtils.startSafely(activity, new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        }

    /**
     * Opens the store page (url) of another app; throws ActivityNotFoundException when nothing
     * opens it, so that the caller can try another address.
     */
    public static void openInstallPrompt(android.app.Activity activity, String appName, String url, String source, String referrer)
        {
        activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        }

    /**
     * Opens the url of another app (its store page); when nothing opens it, the fallback url.
     */
    public static void showFallbackDialog(android.app.Activity activity, String appName, String url, String fallbackUrl, String source)
        {
        if (url == null || !com.fenlerel.util.ActivityUtils.startSafely(activity, new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))))
            {
            if (fallbackUrl != null)
                com.fenlerel.util.ActivityUtils.startSafely(activity, new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(fallbackUrl)));
            }
        }

    /**
     * Whether dialogs keep a fixed width rather than filling the screen: on large screens (600dp
     * and wider), or always when forced.
     */
    public static boolean useFixedWidth(android.content.Context context, boolean force)
        {
        return force || context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }

    /** The serializable argument under the key; null when there are no arguments or no such key. */
    public static java.io.Serializable getSerializable(android.os.Bundle bundle, String key)
        {
        return bundle != null ? bundle.getSerializable(key) : null;
        }

    /** The serializable extra under the key; null when there is no intent or no such extra. */
    public static java.io.Serializable getSerializable(android.content.Intent intent, String key)
        {
        return intent != null ? intent.getSerializableExtra(key) : null;
        }

    /**
     * Called before a file picked as a ringtone is resolved. Ringtones are read from the local
     * file the pick resolves to, so nothing has to be set up.
     */
    public static void prepareRingtonePick()
        {
        }

    /** The signed-in user's id; null when nobody is signed in. */
    public static String getUserProfile(android.content.Context context)
        {
        com.mb.login.LoginManager2 login = com.mb.login.LoginManager2.get(context);
        return login.isLoggedIn() ? login.getUserId() : null;
        }

    /** The application's settings (its default preferences). */
    public static android.content.SharedPreferences getSettings(android.content.Context context)
        {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        }

    /** Whether the two are equal, both null included. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The app's version name ("1.2.3"), null when the package manager does not know it. */
    public static String getAppVersionName()
        {
        try
            {
            return AppContext.get().getPackageManager().getPackageInfo(AppContext.get().getPackageName(), 0).versionName;
            }
        catch (PackageManager.NameNotFoundException e)
            {
            return null;
            }
        }

    /** A version name compared number by number ("1.10" is after "1.9"); a part that is no number counts 0. */
    public static final class Version implements Comparable<Version>
        {
        private final String name;
        private final int[] parts;

        public Version(String name)
            {
            this.name = name;
            String[] split = name.split("\\.");
            parts = new int[split.length];
            for (int i = 0; i < split.length; i++)
                {
                try
                    {
                    parts[i] = Integer.parseInt(split[i].replaceAll("\\D.*", ""));
                    }
                catch (NumberFormatException e)
                    {
                    parts[i] = 0;
                    }
                }
            }

        @Override
        public int compareTo(Version other)
            {
            for (int i = 0; i < Math.max(parts.length, other.parts.length); i++)
                {
                int a = i < parts.length ? parts[i] : 0;
                int b = i < other.parts.length ? other.parts[i] : 0;
                if (a != b)
                    return a < b ? -1 : 1;
                }
            return 0;
            }

        @Override
        public String toString()
            {
            return name;
            }
        }
}

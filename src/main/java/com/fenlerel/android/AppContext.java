package com.fenlerel.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenlerel.registration2.PremiumManager;

/**
 * The application base: keeps the one instance for {@link #get()}, the main-thread handler,
 * the in-process (local) broadcast helpers, and runs {@link #initApp()} when the application is
 * created. It watches its own activities' lifecycle, so subclasses can override the callbacks.
 */
public abstract class AppContext extends Application implements Application.ActivityLifecycleCallbacks
    {
    private static AppContext instance;

    /** Handler on the main thread; both names are used by callers. */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Handler HANDLER = handler;

    public static AppContext get()
        {
        return instance;
        }

    @Override
    protected void attachBaseContext(Context base)
        {
        super.attachBaseContext(base);
        // Set here rather than in onCreate: content providers are created before onCreate.
        instance = this;
        }

    @Override
    public void onCreate()
        {
        instance = this;
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        initApp();
        }

    /** Application-wide set-up, run once from onCreate. */
    protected abstract void initApp();

    /** The application's own preferences. */
    public SharedPreferences getPreferences()
        {
        return PreferenceManager.getDefaultSharedPreferences(this);
        }

    public static boolean hasStoragePermission()
        {
        return ContextCompat.checkSelfPermission(get(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        }

    public static boolean isPremium()
        {
        return PremiumManager.get().isPremium();
        }

    /** The store the app was installed from (its package), or null. */
    public static String getInstaller()
        {
        return get().getPackageManager().getInstallerPackageName(get().getPackageName());
        }

    public static boolean isTrial()
        {
        return PremiumManager.get().isTrial();
        }

    // In-process broadcasts (LocalBroadcastManager).

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
        {
        LocalBroadcastManager.getInstance(get()).registerReceiver(receiver, filter);
        }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver)
        {
        if (receiver != null)
            LocalBroadcastManager.getInstance(get()).unregisterReceiver(receiver);
        }

    /** Stops a receiver that registered itself locally (licence listeners and the like). */
    public static void unregister(BroadcastReceiver receiver)
        {
        unregisterLocalReceiver(receiver);
        }

    public static void addReceiver(BroadcastReceiver receiver, IntentFilter filter)
        {
        registerLocalReceiver(receiver, filter);
        }

    public static void removeReceiver(BroadcastReceiver receiver)
        {
        unregisterLocalReceiver(receiver);
        }

    // Activity lifecycle; subclasses add to these.

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

    /** True while one of the app's activities is started (visible). */
    public volatile boolean inForeground;
    private int startedActivities;

    @Override
    public void onActivityStarted(Activity activity)
        {
        inForeground = ++startedActivities > 0;
        }

    private java.lang.ref.WeakReference<Activity> currentActivity;

    /** The activity resumed last, while it is not destroyed; null when there is none. */
    public Activity getCurrentActivity()
        {
        java.lang.ref.WeakReference<Activity> ref = currentActivity;
        return ref != null ? ref.get() : null;
        }

    @Override
    public void onActivityResumed(Activity activity)
        {
        currentActivity = new java.lang.ref.WeakReference<Activity>(activity);
        }

    @Override
    public void onActivityPaused(Activity activity)
        {
        }

    @Override
    public void onActivityStopped(Activity activity)
        {
        inForeground = --startedActivities > 0;
        }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

    @Override
    public void onActivityDestroyed(Activity activity)
        {
        if (getCurrentActivity() == activity)
            currentActivity = null;
        }
    
    /** Whether this is a debuggable build. */
    public static boolean isDebug() {
        return (get().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether the app sees the shared storage as files (the legacy storage model). */
    public static boolean isLegacyStorage() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || android.os.Environment.isExternalStorageLegacy();
    }
}

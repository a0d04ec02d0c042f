package com.fenlerel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.fenlerel.android.AppContext;

/**
 * Starting activities without crashing when nothing handles the intent, and related helpers.
 */
public final class ActivityUtils
    {
    private static final String TAG = "ActivityUtils";

    /** Clicks closer together than this (ms) are taken as one. */
    private static final long CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /** Called when no activity handles the intent. */
    public interface NotFoundCallback
        {
        void onActivityNotFound();
        }

    private ActivityUtils()
        {
        }

    /** Starts the activity; false (logged) when nothing handles the intent or it is not allowed. */
    public static boolean startSafely(Context context, Intent intent)
        {
        try
            {
            context.startActivity(intent);
            return true;
            }
        catch (ActivityNotFoundException | SecurityException e)
            {
            Log.w(TAG, "cannot start " + intent, e);
            return false;
            }
        }

    /**
     * Tells the user that no app can do it: the message resource, or (-1) the general "no app"
     * message.
     */
    public static void showActivityNotFound(int messageResId)
        {
        Context context = AppContext.get();
        android.widget.Toast.makeText(context, messageResId != -1 ? messageResId
                : com.dalnevia.libfilemng.R.string.no_application_found, android.widget.Toast.LENGTH_SHORT).show();
        }

    /** Opens the web address; without one, or when nothing opens it, the message is shown. */
    public static void openUrl(Activity activity, String url, int errorMessageResId)
        {
        if (url == null || !startSafely(activity, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))))
            showActivityNotFound(errorMessageResId);
        }

    public static boolean startActivitySafe(Context context, Intent intent)
        {
        return startSafely(context, intent);
        }

    public static boolean startForResult(Activity activity, Intent intent, int requestCode)
        {
        try
            {
            activity.startActivityForResult(intent, requestCode);
            return true;
            }
        catch (ActivityNotFoundException | SecurityException e)
            {
            Log.w(TAG, "cannot start " + intent, e);
            return false;
            }
        }

    /** Starts for a result, or runs the callback when no activity handles the intent. */
    public static void startForResultOrElse(Activity activity, Intent intent, int requestCode, NotFoundCallback callback)
        {
        try
            {
            activity.startActivityForResult(intent, requestCode);
            }
        catch (ActivityNotFoundException e)
            {
            if (callback != null)
                callback.onActivityNotFound();
            }
        }

    public static boolean isIntentResolvable(Intent intent)
        {
        return intent.resolveActivity(AppContext.get().getPackageManager()) != null;
        }

    /** True for a click that follows the previous one too closely; records the click otherwise. */
    public static synchronized boolean isClickBlocked()
        {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < CLICK_INTERVAL)
            return true;
        lastClickTime = now;
        return false;
        }

    /** Sets the label, icon and primary colour the recent-tasks list shows for the activity. */
    /** The task's label, icon and colour in the recents list. */
    public static void setTaskDescription(Activity activity, String label, Bitmap icon, int color)
        {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.setTaskDescription(new ActivityManager.TaskDescription(label, icon, color));
        }

    public static void setTaskDescription(Activity activity, int labelResId, int iconResId)
        {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), iconResId);
        activity.setTaskDescription(new ActivityManager.TaskDescription(activity.getString(labelResId), icon,
                ContextCompat.getColor(activity, android.R.color.white)));
        }
    
    /** Starts the activity; false when nothing takes the intent. */
    public static boolean startActivity(Activity activity, Intent intent)
        {
        return startSafely(activity, intent);
        }
    

    /**
     * Asks for a runtime permission and passes the answer to the callback: at once when it is
     * already granted; through the activity's permission request when the activity can make one
     * (a PermissionRequestHost); otherwise as refused. The request code is cut to the 16 bits that
     * the activity's permission request takes.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode, com.fenlerel.PermissionResultCallback callback)
        {
        requestCode &= 0xffff;
        if (ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            {
            callback.onResult(true);
            return;
            }
        if (!(activity instanceof com.fenlerel.android.PermissionRequestHost))
            {
            callback.onResult(false);
            return;
            }
        ((com.fenlerel.android.PermissionRequestHost) activity).addOnRequestPermissionResultRunnable(requestCode, callback);
        android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
        }
}

// Stand-in for the injected promo code's helpers (com.utils): flags and counters in the app's
// default preferences.
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SharedPreferencesUtil {

    private SharedPreferencesUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isTagEnable(Context context, String tag, boolean defValue) {
        return prefs(context).getBoolean(tag, defValue);
    }

    public static void setTagEnable(Context context, String tag, boolean value) {
        prefs(context).edit().putBoolean(tag, value).apply();
    }

    public static int getTagValueInt(Context context, String tag, int defValue) {
        return prefs(context).getInt(tag, defValue);
    }

    public static void setTagValueInt(Context context, String tag, int value) {
        prefs(context).edit().putInt(tag, value).apply();
    }
}

package com.dalnevia.office;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.dalnevia.office.monetization.PreferenceStore;
import com.dalnevia.office.officeCommon.R;

/**
 * Asks the user to rate the app in the store once enough documents were closed: the editors count
 * each closed document in "num_launches" of the rate preferences (see FullScreenAdActivity.finish).
 * After an answer, rate or not, the question is not asked again.
 */
public final class RateAppHelper
{
    /** The answer to the rate dialog. */
    public interface Callback
    {
        void onRateResult(boolean rated);
    }

    /** The rate dialog's preferences; made by the first caller that counts a launch. */
    public static PreferenceStore prefs;

    private static final String KEY_ANSWERED = "answered";
    private static final int DEFAULT_LAUNCHES = 5;

    private RateAppHelper()
    {
    }

    private static Intent storeIntent()
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppContext.get().getPackageName()));
    }

    /** True when a store app can show the app's page. */
    public static boolean isAvailable()
    {
        return storeIntent().resolveActivity(AppContext.get().getPackageManager()) != null;
    }

    /** True after the configured number of closed documents, until the user answered. */
    public static boolean shouldShowRate()
    {
        if (prefs == null || prefs.getBoolean(KEY_ANSWERED, false))
            return false;
        return prefs.getInt("num_launches", 0) >= RemoteConfig.getInt("rate_dialog_launches", DEFAULT_LAUNCHES)
                && isAvailable();
    }

    /** Asks whether to rate the app now; the answer is recorded as onAnswer does. */
    public static void showRateDialog(final android.content.Context context)
    {
        final Activity activity = com.dalnevia.android.ui.ViewUtils.getActivity(context);
        com.dalnevia.office.util.DialogUtils.showDialog(new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(R.string.rate_us)
                .setPositiveButton(R.string.rate_us, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        onAnswer(activity, true);
                    }
                })
                .setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        onAnswer(activity, false);
                    }
                })
                .create());
    }

    /** Records the answer; with rate, the store opens on the app's page. */
    public static void onAnswer(Activity activity, boolean rate)
    {
        if (prefs != null)
            prefs.putBoolean(KEY_ANSWERED, true);
        if (rate)
            activity.startActivity(storeIntent());
    }
}

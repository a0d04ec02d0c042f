/*
 * Abstract base for the screens that offer a premium purchase. It starts a license receiver and
 * records the license level in onCreate, then unregisters the receiver in onDestroy. In between,
 * each valid license change calls requestFinished with one code if the level moved since the last
 * record and another if it did not. finish() can also close the task, depending on an intent
 * extra. Static helpers build a price suffix and open purchase screens through reflection.
 */
package com.dalnevia.office.GoPremium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenlerel.RequestPermissionActivity;
import com.fenlerel.android.AppContext;
import com.fenlerel.office.common.R;
import com.fenlerel.registration2.LicenseReceiver;
import com.fenlerel.registration2.Billing;
import com.fenlerel.registration2.PriceRequests;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.registration2.types.LicenseLevel;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.util.DialogUtils;

import java.lang.reflect.Method;

abstract public class BaseGoPremiumActivity extends RequestPermissionActivity implements Billing.Callback, LicenseReceiver.Listener
{
    public static String ANALYTICS_EVENT_SOURCE = "go_premium_flurry_source";
    public static String GO_PREMIUM_PAGE_NAME = "go_premium_page_name";
    /**
     * Intent extra read once in onCreate; when true, finish() also removes the activity's task.
     */
    public static String REMOVE_TASK_ON_FINISH = "remove_task_on_finish";

    private LicenseReceiver _licenseChangedReceiver = null;
    /**
     * Level the next license change is compared with; set in onCreate and refreshed after every
     * valid change.
     */
    private LicenseLevel _licenseLevelOnCreate;

    private boolean _removeTaskOnFinish = false;

    abstract public PriceRequests.PriceListener getPriceListener();

    /**
     * The three price getters return null here; subclasses override the ones they offer.
     */
    public PriceRequests.Price getPriceOneTime()
    {
        return null;
    }

    public PriceRequests.Price getPriceMonthly()
    {
        return null;
    }

    public PriceRequests.Price getPriceYearly()
    {
        return null;
    }

    public boolean isThemeDark()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A failure is only logged, so the screen still opens; the receiver field may then stay
        // null, which onDestroy checks.
        try {
            //register for license changes
            _licenseChangedReceiver = new LicenseReceiver(this);
            _licenseChangedReceiver.start();
        } catch (Throwable t) {
            Log.w("GoPremium", t);
        }
        _licenseLevelOnCreate = PremiumManager.getPremiumManager().licenseInfo.level;

        _removeTaskOnFinish = getIntent().getBooleanExtra(REMOVE_TASK_ON_FINISH, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Clearing the field after unregistering means a repeated call does nothing.
            if (_licenseChangedReceiver != null)
            {
                AppContext.unregister(_licenseChangedReceiver);
                _licenseChangedReceiver = null;
            }
        } catch (Throwable t) { Log.w("GoPremium", t); }
    }

    @Override
    public void onLicenseChanged(boolean needConfirm, int choosenLicenseIndex)
    {
        try
        {
            if (PremiumManager.getPremiumManager() == null)
                return;

            // Nothing is reported while the license is invalid, and the recorded level is left
            // unchanged.
            if (PremiumManager.getPremiumManager().isLicenseValid())
            {
                // Example: with the level recorded at creation as A and now B, requestFinished(0)
                // runs; a later change that still reports B runs requestFinished(7).
                if (PremiumManager.getPremiumManager().licenseInfo.level != _licenseLevelOnCreate)
                {
                    requestFinished(0);
                } else
                {
                    requestFinished(7);
                }
                _licenseLevelOnCreate = PremiumManager.getPremiumManager().licenseInfo.level;
            }
        } catch(Throwable t) { Log.w("GoPremium", t); }
    }

    public void updateSystemUiFlags()
    {
    }

    @Override
    public void finish()
    {
        // Set from the REMOVE_TASK_ON_FINISH extra, so every finish path, including back
        // navigation, honors it.
        if (_removeTaskOnFinish)
        {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    public static String getPriceSuffix(PriceRequests.Price price)
    {
        // Monthly is checked before yearly; a price that is neither, such as a one-time price,
        // gets an empty suffix, and a null price throws.
        if (price.isMonthly())
            return AppContext.get().getString(R.string.pmonth);
        else if (price.isYearly())
            return AppContext.get().getString(R.string.pyear);

        return "";
    }

    @Override
    public void onBackPressed()
    {
        DialogUtils.dismissDialogs(this);

        super.onBackPressed();
    }

    public static void startBuyFromTrial(Activity activity)
    {
        if (!UiUtils.canStart(true))
            return;

        try
        {
            // The class and a static seven-argument start method are resolved by name at run time;
            // if either is absent, the exception goes to UiUtils.handleError.
            Class<?> goPremiumClass = Class.forName("com.dalnevia.office.GoPremium.GoPremium");
            Method startMethod = goPremiumClass.getMethod("start", new Class[] {Activity.class, Intent.class, String.class, String.class, String.class, boolean.class, Intent.class});
            // Null for the first intent and the three strings, false for the flag, and the
            // caller's own intent as the last argument.
            startMethod.invoke(null, activity, null, null, null, null, false, activity.getIntent());
        }
        catch (Throwable t)
        {
            UiUtils.handleError(t);
        }
    }

    public static void startGoPremiumFCActivity(Context context, String source)
    {
        if (!UiUtils.canStart(false))
            return;

        try
        {
            // Same reflective pattern, with a two-argument static start method taking the context
            // and the source string.
            Class<?> goPremiumClass = Class.forName("com.fenlerel.files.GoPremium.GoPremiumFC");
            Method startMethod = goPremiumClass.getMethod("start", new Class[] {Context.class, String.class});
            startMethod.invoke(null, context, source);
        }
        catch (Throwable t)
        {
            UiUtils.handleError(t);
        }
    }
}

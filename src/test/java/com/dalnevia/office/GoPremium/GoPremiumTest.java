/*
 * Starts Go Premium from a plain activity and follows the started intent into
 * GoPremiumWebActivity. It waits for the prices-unavailable view to show, then checks that the
 * one-time buy button is disabled. A click on that button and a licence-changed local broadcast
 * must start no activity, must not finish the screen, and must leave PremiumManager reporting no
 * premium.
 */
package com.dalnevia.office.GoPremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.fenlerel.android.AppContext;
import com.fenlerel.office.common.R;
import com.fenlerel.registration2.LicenseReceiver;
import com.fenlerel.registration2.PremiumManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Go Premium as a user reaches it: the screen opens, the store (no Play store here) gives no
 * prices, nothing is bought and premium stays off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GoPremiumTest.App.class)
public class GoPremiumTest
    {
    /**
     * Replaces the manifest's application for this run; its empty initApp skips that application's
     * start-up work.
     */
    public static class App extends AppContext
        {
        @Override
        protected void initApp()
            {
            }
        }

    @Test
    public void startOpensScreenWithoutPricesAndPremiumStaysOff() throws Exception
        {
        Activity home = Robolectric.setupActivity(Activity.class);
        // The start call must open the web screen as a separate activity, taken from the shadow's
        // started intents.
        GoPremium.start(home, null, "page", "Settings");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GoPremiumWebActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<GoPremiumWebActivity> c = Robolectric.buildActivity(GoPremiumWebActivity.class, started).setup();
        GoPremiumWebActivity screen = c.get();
        View unavailable = screen.findViewById(R.id.go_premium_prices_unavailable);
        // The note may appear only after setup returns, so the loop polls up to 100 rounds of
        // main-looper idle plus a 10 ms sleep (about one second) until it is visible.
        for (int i = 0; i < 100 && unavailable.getVisibility() != View.VISIBLE; i++)
            {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            }
        assertEquals(View.VISIBLE, unavailable.getVisibility());
        View buy = screen.findViewById(R.id.go_premium_buy_one_time);
        // With no prices shown, the one-time purchase button must be disabled.
        assertFalse(buy.isEnabled());

        // A tap on the buy button and a licence-change broadcast buy nothing and close nothing.
        buy.performClick();
        // sendBroadcastSync delivers to local receivers before it returns, so the screen's licence
        // handling has already run by the checks below.
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent(LicenseReceiver.ACTION_LICENSE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertFalse(PremiumManager.get().isPremium());
        }
    }

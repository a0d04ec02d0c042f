package com.dalnevia.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The application the manifest names starts and runs its initApp. */
@RunWith(RobolectricTestRunner.class)
public class MSAppTest
    {
    @Test
    public void manifestApplicationStartsAndInitialises()
        {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MSApp);
        assertSame(app, AppContext.get());

        // initApp made the notification channels and set the uri resolver.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("push_notifications"));
        assertNotNull(nm.getNotificationChannel("service_notifications"));
        assertNull(nm.getNotificationChannel("chats_channel2"));
        assertNotNull(FileUtils.uriResolver);
        }

    @Test
    public void localReceiversHearLocalBroadcastsUntilRemoved()
        {
        final int[] got = new int[1];
        BroadcastReceiver receiver = new BroadcastReceiver()
            {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                got[0]++;
                }
            };
        AppContext.addReceiver(receiver, new IntentFilter("com.fenlerel.bookmarks.updated"));
        android.support.v4.content.LocalBroadcastManager lbm = android.support.v4.content.LocalBroadcastManager.getInstance(AppContext.get());
        lbm.sendBroadcast(new Intent("com.fenlerel.bookmarks.updated"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, got[0]);

        AppContext.removeReceiver(receiver);
        lbm.sendBroadcast(new Intent("com.fenlerel.bookmarks.updated"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, got[0]);
        }
    }

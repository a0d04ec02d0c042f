/*
 * Checks that Robolectric starts the manifest's MSApp and that AppContext.get returns the same
 * instance. It also checks that initApp's effects are visible: two notification channels exist, a
 * third id does not, and FileUtils has a uri resolver.
 */
package com.dalnevia.office;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application the manifest names starts and runs its initApp. */
@RunWith(RobolectricTestRunner.class)
public class MSAppTest
    {
    @Test
    public void manifestApplicationStartsAndInitialises()
        {
        // No @Config application is set here, so the application built is the one the manifest
        // names.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MSApp);
        assertSame(app, AppContext.get());

        // initApp made the notification channels and set the uri resolver.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("push_notifications"));
        assertNotNull(nm.getNotificationChannel("service_notifications"));
        // initApp must not create a channel with this id.
        assertNull(nm.getNotificationChannel("chats_channel2"));
        assertNotNull(FileUtils.uriResolver);
        }
    }

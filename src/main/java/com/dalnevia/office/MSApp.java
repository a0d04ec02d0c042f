/*
 * Application class that sets up global state once in initApp and listens to activity lifecycle
 * callbacks. initApp turns off java.util.logging and starts StartupManager and SettingsHolder. It
 * also creates notification channels on Android O and later, and installs a URI resolver and a
 * directory chooser handler for other modules to use. The lifecycle overrides forward events to
 * ActivityTracker only when VersionCompatibilityUtils says tracking is required. Every resume also
 * lets the ad wrapper adjust the activity for immersive mode.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.mb.android.ads.AdHelper;
import com.mb.android.ads.InterstitialAdWrapper;
import com.fenlerel.SettingsHolder;
import com.fenlerel.android.AppContext;
import com.fenlerel.features.app.FeatureSettings;
import com.fenlerel.office.common.R;
import com.fenlerel.registration2.ActivityTracker;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.fragment.chooser.DirectoryChooserFragment;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.filesList.IListEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class MSApp extends AppContext {
    @Override
    protected final void initApp() {
        // Turning off the root logger silences every java.util.logging logger that inherits its
        // level.
        LogManager.getLogManager().getLogger("").setLevel(Level.OFF);
        StartupManager.initialize();
        SettingsHolder.init(FeatureSettings.getSettings());

        if(VersionCompatibilityUtils.isTrackingRequired())
            ActivityTracker.initialize();

        // The channel API exists only from API 26, so no channels are created below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) get().getSystemService(
                    Context.NOTIFICATION_SERVICE);

            List<NotificationChannel> notificationChannels = new ArrayList<>();
            notificationChannels.add(new NotificationChannel("push_notifications",
                    get().getString(R.string.notification_category_all_others), NotificationManager.IMPORTANCE_DEFAULT));
            notificationChannels.add(new NotificationChannel("notification_panel_title",
                    get().getString(R.string.notification_panel_title), NotificationManager.IMPORTANCE_MIN));
            notificationChannels.add(new NotificationChannel("service_notifications",
                    get().getString(R.string.service_notifications_channel_os), NotificationManager.IMPORTANCE_LOW));

            // The old chats_channel id is deleted on every start, whether or not chats are
            // enabled; chat notifications now use chats_channel2.
            notificationManager.deleteNotificationChannel("chats_channel");
            if (FeatureSettings.isChatsEnabled()) {
                final String channelId = "chats_channel2";

                NotificationChannel channel = new NotificationChannel(channelId, get().getString(R.string.chats_fragment_title),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(ContextCompat.getColor(get(), R.color.chat_notification_light_color));

                // The android.resource URI is built from the package name and the raw resource id
                // of the bundled alert sound; its usage marks it as instant communication.
                Uri newSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        get().getPackageName() + "/" + R.raw.alert);
                channel.setSound(newSound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
                notificationChannels.add(channel);
            }
            // All channels are registered in one call; creating ids that already exist on later
            // starts is allowed by the platform.
            notificationManager.createNotificationChannels(notificationChannels);


        }

        // Lets FileUtils turn a URI into a file entry, passing no parent entry.
        FileUtils.uriResolver = uri -> FileEntryFactory.resolveUri(uri, (IListEntry) null);

        // Gives the directory chooser one FileTypeUtils per activity with the default filter;
        // handleResult passes the activity result to it, then reads the chosen URI through the
        // static getResultUri.
        DirectoryChooserFragment.sharedOpsHandler = new SharedOpsHandler()
        {
            @Override
            public Object createHandler(Activity activity) {
                FileTypeUtils fileTypeUtils = new FileTypeUtils(activity);
                fileTypeUtils.setFilter(FileTypeUtils.getDefaultFilter());
                return fileTypeUtils;
            }

            @Override
            public Uri handleResult(Object obj, int i, int k, Intent intent) {
                ((FileTypeUtils) obj).onActivityResult(i, k, intent);
                return FileTypeUtils.getResultUri();
            }
        };
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        super.onActivityCreated(activity, savedInstanceState);

        // Registration and checks happen only when tracking is required; the other callbacks log
        // their events under the same condition.
        if(VersionCompatibilityUtils.isTrackingRequired())
        {
            ActivityTracker.registerActivity(activity);
            ActivityTracker.checkActivity(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        super.onActivityStarted(activity);

        if(VersionCompatibilityUtils.isTrackingRequired())
        {
            ActivityTracker.onStart();
            ActivityTracker.logEvent(activity, "onStart");
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        super.onActivityDestroyed(activity);

        if(VersionCompatibilityUtils.isTrackingRequired())
            ActivityTracker.logEvent(activity, "onDestroy");
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        super.onActivityPaused(activity);

        if(VersionCompatibilityUtils.isTrackingRequired())
            ActivityTracker.logEvent(activity, "onPause");
    }

    @Override
    public synchronized void onActivityStopped(Activity activity)
    {
        super.onActivityStopped(activity);

        if(VersionCompatibilityUtils.isTrackingRequired())
            ActivityTracker.logEvent(activity, "onStop");
    }

    @Override
    public synchronized void onActivityResumed(Activity activity)
    {
        super.onActivityResumed(activity);

        // Every resumed activity is passed to the ad wrapper for immersive-mode handling, even
        // when tracking is off.
        final InterstitialAdWrapper adcfg = AdHelper.getAdWrapper(this);
        if (adcfg != null)
            adcfg.processActivityForImmersiveMode(activity);

        if(VersionCompatibilityUtils.isTrackingRequired())
            ActivityTracker.logEvent(activity, "onResume");
    }

}

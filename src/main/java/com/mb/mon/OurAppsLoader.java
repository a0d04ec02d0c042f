/*
 * Supplies a background Android loader that builds the list of promoted apps from remote config,
 * and keeps two shared badge icons (a plain one and a toolbar one) up to date. Each load records
 * the config version, refreshes the badges, reads numbered config slots into OurApp objects and
 * drops incomplete ones. It then blocks on a CyclicBarrier until every kept app's image request
 * has answered or about two seconds pass, and sorts the result by orderIndex. Any exception while
 * building the list yields null instead. The barrier field is shared by the loader thread, the
 * image callbacks, a delayed reset on the main handler and onStopLoading.
 */
package com.mb.mon;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.fenlerel.android.AppContext;
import com.fenlerel.config.AppConfig;
import com.fenlerel.connect.client.utils.ImageLoader;
import com.fenlerel.connect.client.utils.SwappableDrawable;
import com.fenlerel.prefs.SharedPrefs;
import com.fenlerel.tasks.TaskThread;
import com.fenlerel.tasks.VoidTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.fragment.msgcenter.BadgeDrawable;
import com.dalnevia.office.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OurAppsLoader
    extends AsyncTaskLoader<List<OurAppsLoader.OurApp>>
{
    /**
     * Static wrappers handed out by getBadge and getToolbarBadge; callers keep the same object
     * while updateBadges changes its content through setDrawable.
     */
    private static SwappableDrawable badgeIcon    = new SwappableDrawable(SystemUtils.getDrawable(R.drawable.ic_shopping_bag));
    private static SwappableDrawable toolbarBadgeIcon = new SwappableDrawable(SystemUtils.getDrawable(R.drawable.ic_shopping_bag_toolbar));
    /**
     * Set from ourAppsMaxN at the start of each load and used as the bound of the slot loop.
     */
    private static int maxAppCount     = 0;
    private static int lastVersion     = 0;
    /**
     * Unbadged icons, used both as the bottom layer of the badged images and as the content when
     * no badge is shown.
     */
    final static Drawable shoppingBagIcon = SystemUtils.getDrawable(R.drawable.ic_shopping_bag);
    final static Drawable shoppingBagToolbarIcon = SystemUtils.getDrawable(R.drawable.ic_shopping_bag_toolbar);
    /**
     * Barrier of the current load, or null before the first load; onStopLoading resets it to
     * release a loader thread still waiting in loadOurApps.
     */
    CyclicBarrier barrier = null;

    public OurAppsLoader()
    {
        super(AppContext.get());
    }

    @Override
    protected final void onStartLoading()
    {
        // Nothing is cached here, so every start runs a full load again, including the config
        // reads and image requests.
        forceLoad();
    }

    @Override
    protected final void onStopLoading()
    {
        // Resetting makes the loader thread's pending await throw BrokenBarrierException, which
        // loadOurApps catches, so the load ends without waiting for the delayed reset.
        cancelLoad();
        if (barrier != null)
            barrier.reset();
    }

    public static boolean isOurAppsEnabled()
    {
        // Config is refreshed before reading; both the V2 flag (default false) and the absence of
        // a restriction are required, so a missing flag disables the feature.
        AppConfig.refresh(false);
        return AppConfig.getBoolean("ourAppsV2Enabled", false) && !MonetizationUtils.isOurAppsRestricted();
    }

    public static boolean isTrackingEnabled()
    {
        return AppConfig.getBoolean("ourAppsEnableTracking", false);
    }

    public static void updateBadges()
    {
        // Dimensions are resolved on the calling thread and captured by the task, which applies
        // them to the badge in onPostExecute.
        final float textSize = AppContext.get().getResources().getDimension(com.fenlerel.office.common.R.dimen.badge_text_size_our_apps);
        final float padding = AppContext.get().getResources().getDimension(com.fenlerel.office.common.R.dimen.badge_padding_our_apps);
        new VoidTask()
        {
            private int ourAppsVersion;
            private int storedVersion;
            private boolean monetized;

            @Override
            protected void doInBackground()
            {
                ourAppsVersion = AppConfig.getIntValue("ourAppsVersion");
                storedVersion = SharedPrefs.get("OUR_APPS_VERSION").getInt("OUR_APPS_VERSION", 0);
                monetized = MonetizationUtils.isPremium();
            }

            @Override
            protected void onPostExecute()
            {
                // The badge text is always the digit 1, whatever the number of apps;
                // Locale.ENGLISH keeps it an ASCII digit.
                final int appsNumber = 1;
                BadgeDrawable badgeDrawable = new BadgeDrawable(AppContext.get(), R.drawable.red_dot_indicator);
                badgeDrawable.paint.setTextSize(textSize);
                badgeDrawable.fontMetrics = badgeDrawable.paint.getFontMetrics();
                badgeDrawable.update();
                badgeDrawable.autoSize = false;
                badgeDrawable.update();
                badgeDrawable.padding = padding;
                badgeDrawable.update();
                badgeDrawable.text = String.format(Locale.ENGLISH, "%d", appsNumber);
                badgeDrawable.update();
                // One BadgeDrawable instance is layered on top of both bag icons.
                Drawable[] layers = new Drawable[]{OurAppsLoader.shoppingBagIcon, badgeDrawable};
                Drawable[] toolbarLayers = new Drawable[]{OurAppsLoader.shoppingBagToolbarIcon, badgeDrawable};
                LayerDrawable layerList = new LayerDrawable(layers);
                LayerDrawable toolbarLayerList = new LayerDrawable(toolbarLayers);

                // A badge appears only when config carries a newer version than the one last
                // stored by loadOurApps and the user is not premium: config 5 with stored 4 shows
                // it, while stored 5, or premium, shows the plain bag.
                if (ourAppsVersion > storedVersion && !monetized)
                {
                    OurAppsLoader.badgeIcon.setDrawable(layerList);
                    OurAppsLoader.toolbarBadgeIcon.setDrawable(toolbarLayerList);
                }
                else
                {
                    OurAppsLoader.badgeIcon.setDrawable(OurAppsLoader.shoppingBagIcon);
                    OurAppsLoader.toolbarBadgeIcon.setDrawable(OurAppsLoader.shoppingBagToolbarIcon);
                }
            }
        }.executeOnExecutor(AppConfig.executor, new Void[0]);
    }

    public static Drawable getBadge()
    {
        // Always the same static wrapper; updateBadges changes what it holds rather than replacing
        // it.
        return badgeIcon;
    }

    public static Drawable getToolbarBadge()
    {
        return toolbarBadgeIcon;
    }

    /**
     * Waits no longer than the load's own cap, so a callback arriving after the barrier was reset
     * does not stay blocked.
     */
    private static void awaitBarrier(CyclicBarrier loadBarrier) throws InterruptedException, BrokenBarrierException
    {
        try {
            loadBarrier.await(2000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // A timed-out await also breaks the barrier for every other party, so the loader
            // thread's own await ends with BrokenBarrierException instead of continuing to wait.
            ThrowableExtension.printStackTrace(e);
        }
    }

    private List<OurApp> loadOurApps()
    {
        // remember max our apps count and version
        maxAppCount = AppConfig.getInt("ourAppsMaxN", 0);
        // Storing this version before updateBadges means the badge check compares config against
        // the version this load has just recorded.
        int version = AppConfig.getInt("ourAppsVersion", 0);

        SharedPreferences.Editor editor = SharedPrefs.get("OUR_APPS_VERSION").edit();
        editor.putInt("OUR_APPS_VERSION", version).apply();

        updateBadges();

        List<OurApp> ourApps = new ArrayList<>();

        try {
            // Slots 0 to maxAppCount-1 are read from keys such as ourApps0title; Locale.ENGLISH
            // keeps the index in ASCII digits so keys match on any device locale. A zero or
            // negative count yields an empty list.
            for (int  i = 0; i < maxAppCount; i++)
            {
                OurApp app = new OurApp();

                app.title            = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%dtitle", i), (String)null);
                app.description      = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%ddescription", i), (String)null);
                app.imageSrc         = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%dimageSrc", i), (String)null);
                app.imageSrcFailback = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%dimageSrcFailback", i), (String)null);
                app.marketUrl        = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%dmarketURL", i), (String)null);
                app.packageName      = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%dpackageName", i), (String)null);
                app.appId            = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%dAppID", i), (String)null);
                // An absent orderIndex defaults to the slot number, so such entries keep their
                // config position in the final sort.
                app.orderIndex       = AppConfig.getInt(String.format(Locale.ENGLISH, "ourApps%dorderIndex", i), i);

                // Fallback keys are read only when the primary description or market URL is null
                // or empty; the image fallback is handled later, and only when the primary image
                // fails to load.
                if (TextUtils.isEmpty(app.description))
                    app.description = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%ddescriptionFailback", i), (String)null);
                if (TextUtils.isEmpty(app.marketUrl))
                    app.marketUrl = AppConfig.getString(String.format(Locale.ENGLISH, "ourApps%dfailbackMarketURL", i), (String)null);

                // check app model validity
                if (TextUtils.isEmpty(app.title) || TextUtils.isEmpty(app.marketUrl) || TextUtils.isEmpty(app.packageName))
                    continue;

                // Only entries with a title, a market URL (possibly from the fallback key) and a
                // package name get here; the image source may still be empty.
                ourApps.add(app);
            }

            // One party per kept app plus one for this thread. With three apps the barrier has
            // four parties and trips once all three image callbacks have awaited; with no apps it
            // has one party, and the await below returns at once.
            final CyclicBarrier loadBarrier = new CyclicBarrier(ourApps.size() + 1);
            barrier = loadBarrier;

            for (final OurApp app : ourApps)
            {
                // Each app contributes one await once its image outcome is known: from this
                // success callback, or from the fallback request's success or failure. Callbacks
                // skip the await once the loader is abandoned, leaving the delayed reset to
                // release the loader thread.
                ImageLoader.load(app.imageSrc, new ImageLoader.Callback() {
                    @Override
                    public void onLoaded(final Bitmap bmp)
                    {
                        if (!isAbandoned())
                        {
                            // The await runs on its own thread, so the image callback returns at
                            // once instead of blocking until the other images finish.
                            new TaskThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    try {
                                        if (barrier != null)
                                        {
                                            awaitBarrier(loadBarrier);
                                        }
                                    } catch (InterruptedException e) {
                                        ThrowableExtension.printStackTrace(e);
                                    } catch (BrokenBarrierException e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onFailed()
                    {
                        // Only a failed primary source triggers the fallback URL; whichever way
                        // the fallback ends, the app still counts toward the barrier.
                        ImageLoader.load(app.imageSrcFailback, new ImageLoader.Callback() {
                            @Override
                            public void onFailed() {
                                if (!isAbandoned())
                                {
                                    new TaskThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                if (barrier != null)
                                                {
                                                    awaitBarrier(loadBarrier);
                                                }
                                            } catch (InterruptedException e) {
                                                ThrowableExtension.printStackTrace(e);
                                            } catch (BrokenBarrierException e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }).start();
                                }
                            }

                            @Override
                            public void onLoaded(final Bitmap bmp) {
                                if (!isAbandoned())
                                {
                                    new TaskThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                if (barrier != null)
                                                {
                                                    awaitBarrier(loadBarrier);
                                                }
                                            } catch (InterruptedException e) {
                                                ThrowableExtension.printStackTrace(e);
                                            } catch (BrokenBarrierException e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        });
                    }
                });
            }

            // Caps the wait at about two seconds: the reset breaks any pending awaits, so the
            // loader returns its list even if some images never answered.
            AppContext.get().handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    if (barrier != null)
                        loadBarrier.reset();
                }
            }, 2000);

            try {
                // Interruption or a broken barrier is only logged and the list is still returned;
                // only exceptions reaching the outer catch make the result null.
                barrier.await();
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (BrokenBarrierException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        catch (Exception e)
        {
            if (AppConfig.getBoolean("ourAppsEnableTracking", false))
                Analytics.event("our_apps_error").param("exception", e.getMessage()).send();
            ourApps = null;
        }

        if (ourApps != null) {
            // Sorted ascending by orderIndex; Collections.sort is stable, so equal indexes keep
            // slot order.
            Collections.sort(ourApps);
        }
        return ourApps;
    }

    @Override
    public final List<OurApp> loadInBackground()
    {
        return loadOurApps();
    }

    /**
     * One promoted app read from config; compareTo orders by orderIndex alone and casts its
     * argument to OurApp, so any other type throws ClassCastException.
     */
    public final static class OurApp implements Comparable {
        public String title;
        public String description;
        public String imageSrc;
        public String imageSrcFailback;
        public String marketUrl;
        public String packageName;
        public String appId;
        public int orderIndex;

        @Override
        public final int compareTo(Object app)
        {
            if (this.orderIndex > ((OurApp)app).orderIndex) {
                return 1;
            } else if (this.orderIndex < ((OurApp)app).orderIndex) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public final String toString()
        {
            return new StringBuilder(this.getClass().getName())
                    .append("(")
                    .append("title:").append(this.title).append(",")
                    .append("description:").append(this.description).append(",")
                    .append("imageSrc:").append(this.imageSrc).append(",")
                    .append("marketURL:").append(this.marketUrl).append(",")
                    .append("packageName:").append(this.packageName).append(",")
                    .append("appID:").append(this.appId).append(",")
                    .append("ourAppsOrderIndex:").append(this.orderIndex)
                    .append(")").toString();
        }
    }
}

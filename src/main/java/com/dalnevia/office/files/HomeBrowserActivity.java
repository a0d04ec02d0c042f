/*
 * Runs the main file-browsing screen. It keeps three root tabs (cloud account, Home, Chats) as
 * cached fragments that are shown and hidden, stacks folders over them, and gives the drive
 * container its own child stack. It sends new-document, scan, convert and sign requests to editor,
 * picker and scanner activities, and onActivityResult reads their results back by request code. It
 * loads two native ads at once, merges their outcomes in CombinedAdListener and asks the visible
 * folder to redraw. License, EULA, login, promo and recovery checks run around onCreate, onResume
 * and onPostResume, sharing the root fragment fields, saveAsUri, expectedUri and the first-resume
 * and startup flags.
 */
package com.dalnevia.office.files;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.compat.views;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.Follow;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.aurelhubert.ahbottomnavigation.notification.AHNotification;
import com.dialog.DialogMoreRate;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mb.android.ads.AdBanner;
import com.mb.android.ads.AdBannerFactory;
import com.mb.android.ads.AdHost;
import com.mb.android.ads.AdLoadCallback;
import com.mb.android.ads.AdLogic;
import com.mb.android.ads.AdLogicFactory;
import com.mb.login.ILogin;
import com.mb.login.LoginManager2;
import com.mb.mon.ItemsListenerHolder;
import com.mb.mon.MonetizationUtils;
import com.fenlerel.AppGlobals;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.ProductConfig;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.kddi.KddiSupport;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.registration.RegistrationDialogs;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.threads.FragmentRefresher;
import com.fenlerel.threads.SimpleAsyncTask;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.net.NetworkUtils;
import com.office.word.WordText;
import com.dalnevia.android.ui.PromoTimer;
import com.dalnevia.android.ui.ToolbarWrapper;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.dialogs.BrowseWithFcDialog;
import com.dalnevia.libfilemng.DialogListener;
import com.dalnevia.android.ui.fab.BottomPickerOfficeActivity;
import com.dalnevia.android.ui.fab.FabMenuController;
import com.dalnevia.fileconverter.PdfConverter;
import com.dalnevia.libfilemng.BrowserController;
import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.InitialScreenDialog;
import com.dalnevia.libfilemng.LaunchDialog;
import com.dalnevia.libfilemng.LoadingDialog;
import com.dalnevia.libfilemng.OfficeDirFragmentFactory;
import com.dalnevia.libfilemng.PermissionRequest;
import com.dalnevia.libfilemng.ThemeUtils;
import com.dalnevia.libfilemng.drawer.DrawerAdapter;
import com.dalnevia.libfilemng.drawer.DrawerItemsProvider;
import com.dalnevia.libfilemng.entry.FileListEntry;
import com.dalnevia.libfilemng.entry.SyncEntry;
import com.dalnevia.libfilemng.filters.BrowsableArchiveFilesFilter;
import com.dalnevia.libfilemng.filters.CustomFilesFilter;
import com.dalnevia.libfilemng.filters.DocumentsFilterExcludeIWorksFiles;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.filters.FilterDiff;
import com.dalnevia.libfilemng.filters.FilterUnion;
import com.dalnevia.libfilemng.fragment.DirFragmentFactory;
import com.dalnevia.libfilemng.fragment.DummyFragment;
import com.dalnevia.libfilemng.fragment.FragmentNavigator;
import com.dalnevia.libfilemng.fragment.IFilesController;
import com.dalnevia.libfilemng.fragment.LocalSearchEditText;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.archive.rar.RarDirFragment;
import com.dalnevia.libfilemng.fragment.archive.zip.ZipDirFragment;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirSort;
import com.dalnevia.libfilemng.fragment.base.LongPressMode;
import com.dalnevia.libfilemng.fragment.root.RootDirFragment;
import com.dalnevia.libfilemng.recents.RecentsFilter;
import com.dalnevia.office.AppPromoIntents;
import com.dalnevia.office.ArchiveBrowseRequest;
import com.dalnevia.office.ArchiveOpener;
import com.dalnevia.office.BuildInfo;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.Component;
import com.dalnevia.office.DocumentRecoveryDialog;
import com.dalnevia.office.DocumentRecoveryManager;
import com.dalnevia.office.Feature;
import com.dalnevia.office.FileSaver;
import com.dalnevia.office.FileSaverMode;
import com.dalnevia.office.FontsPromoDialog;
import com.dalnevia.office.IntentHelper;
import com.dalnevia.office.MsConnectPremiumUnavailableDialog;
import com.dalnevia.office.PremiumExpiredDialog;
import com.dalnevia.office.PremiumTrialActivatedDialog;
import com.dalnevia.office.ProUpgrade;
import com.dalnevia.office.PromoDialog;
import com.dalnevia.office.SubscriptionExpiredDialog;
import com.dalnevia.office.ThemeHelper;
import com.dalnevia.office.UriHolder;
import com.dalnevia.office.WindowSetup;
import com.dalnevia.office.GoPremium.GoPremium;
import com.dalnevia.office.GoPremium.PremiumAddonsActivity;
import com.dalnevia.office.config.AppConfig;
import com.dalnevia.office.eula.EulaSettings;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.fonts.SystemFontScanner;
import com.dalnevia.office.fragment.LightweightFilesFragment;
import com.dalnevia.office.fragment.NavigationHost;
import com.dalnevia.office.fragment.cloudstorage.DriveFragmentsContainer;
import com.dalnevia.office.fragment.main.HomeCompomentFragment;
import com.dalnevia.office.fragment.msgcenter.MessageCenterController;
import com.dalnevia.office.fragment.recentfiles.OsHomeFragment;
import com.dalnevia.office.fragment.templates.TemplatesFragment;
import com.dalnevia.office.googleAnaliticsTracker.GaTracker;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.pdfExport.IPdfExportManager;
import com.dalnevia.office.pdfExport.PdfExportController;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.office.recentFiles.RecentFilesSync;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.util.MimeTypes;
import com.dalnevia.office.util.RecentTasks;
import com.dalnevia.office.util.SystemUtils;
import com.dalnevia.services.FileDownloadService;
import com.dalnevia.window.EulaActivity;
import com.support.ViewUI;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Root fragments are cached in fields and found again by tag after recreation, so the tags used in
 * onCreate, isRootFragment, pushFragment and pushToDriveContainer must stay the same.
 */
public class HomeBrowserActivity extends FileBrowserActivity implements AdHost, DialogListener.DialogLifecycleListener, UriHolder, INewFileListener, FileOpenListener, NavigationHost, MessageCenterController.UIUpdater {

    /**
     * Static, so the fonts promo is queued at most once per process, even when the activity is
     * recreated.
     */
    private static boolean fontsPromoShown;
    /**
     * Set in onCreate. onSearchVisibilityChanged uses it while search is hidden and uses
     * defaultStatusBarColor while search is shown.
     */
    private static int translucentStatusBarColor;
    /**
     * Starts as opaque black. On Lollipop and later, onCreate replaces it with the window's status
     * bar color darkened to about a fifth.
     */
    private static int defaultStatusBarColor = 0xFF000000;
    /**
     * Shared browser settings. onLocationChanged writes lastOpenedPath and lastOpenedDriveUri
     * here, onCreate and the cloud tab read them back, and getPendingPremiumDialog consumes its
     * one-shot dialog flags from here.
     */
    private static final PreferenceFactory settingsPrefs = PreferenceFactory.get("filebrowser_settings");
    public ActivityReadyListener resumeListener;
    protected DriveFragmentsContainer driveFragment;
    protected Fragment homeFragment;
    protected Fragment chatsFragment;
    /**
     * The last DirFragment reported by onLocationChanged, or null when the location is another
     * kind of fragment. The FAB picker, the create-folder result and new documents all read the
     * folder from it.
     */
    private DirFragment currentDirFragment;
    /**
     * Created when a pdf export source is picked (request code 7). While it is exporting, new
     * conversion requests show its dialog instead of starting.
     */
    IPdfExportManager pdfExportManager;
    private Uri lastBrowsedUri;
    /**
     * Registered in onResume and unregistered in onPause, so it only hears editor launches while
     * the activity is in the foreground.
     */
    private EditorLaunchReceiver editorLaunchReceiver;
    private SyncReceiver syncReceiver;
    /**
     * True until the first onPostResume. Before then, reselecting a tab still navigates and
     * onLocationChanged accepts any location.
     */
    private boolean firstResume = true;
    /**
     * True from onCreate until the end of the first onResume. While it is set, any recovery
     * candidate queues the recovery dialog; later resumes only queue it for candidates not yet
     * shown.
     */
    private boolean startupPending = true;
    /**
     * Set to the fill-and-sign label when a signed pdf comes back (request code 9).
     * openPendingIntent consumes it and resets it to empty.
     */
    private String pendingAnalyticsModule = "";
    private boolean navigationHidden = false;
    private boolean resumed = false;
    /**
     * Listeners that updatePremiumUi tells about license changes.
     */
    private ArrayList<DialogListener> dialogListeners = new ArrayList<>();
    private AdLogic adLogic = AdLogicFactory.createAdLogic();
    /**
     * Native ad placement. hasNativeAd reports false while it is null or invalid. loadAdRunnable,
     * updatePremiumUi and reloadNativeAd refresh it.
     */
    private AdLogic.AdResult adPlacement = null;
    /**
     * Handles the ad views show. The first and second may be the same handle when only one of the
     * two loads succeeded.
     */
    private AdLogic.NativeAdHandle firstNativeAd = null;
    private AdLogic.NativeAdHandle secondNativeAd = null;
    /**
     * Handles of the request pair in flight. tryNotify moves them into the shown slots once both
     * requests have finished.
     */
    private AdLogic.NativeAdHandle firstLoadingAd = null;
    private AdLogic.NativeAdHandle secondLoadingAd = null;
    private boolean adLoaded = false;
    /**
     * Written by nativeAdListener on the main thread. pushFragment and updatePremiumUi read it to
     * decide on a reload.
     */
    private volatile boolean adFailed = false;
    /**
     * A placement check through hasNativeAd stores its result here. A later successful load then
     * only updates the ad view instead of refreshing the whole fragment.
     */
    private volatile boolean adNeedsRefresh = true;
    /**
     * No-fill content key that loadAdRunnable picks from the remote list. createFallbackAdView
     * chooses its layout by it.
     */
    private String selectedAdContent = "";
    /**
     * Outside listener set through setAdListener. Each outcome is forwarded to it after the
     * activity's own ad state has been updated.
     */
    private AdLoadCallback adListener = null;
    /**
     * Receives the merged result of the two native ad requests from CombinedAdListener. It reposts
     * that result onto the main handler before touching ad state and fragment views.
     */
    private AdLoadCallback nativeAdListener = new AdLoadCallback() {
        @Override
        public final void onAdLoaded() {
            AppContext.handler.post(new Runnable() {
                @Override
                public final void run() {
                    AppLogger.log(4, "INativeAdHolder", "loadNativeAd onAdLoaded");
                    adLoaded = true;
                    // A full fragment refresh is requested unless the previous request succeeded
                    // and a placement check asked for one. For example, adFailed false with
                    // adNeedsRefresh true gives only an ad view update; in the other case the flag
                    // is set again for the next load.
                    boolean refresh = true;
                    if (!adFailed && adNeedsRefresh) {
                        refresh = false;
                    } else {
                        adNeedsRefresh = true;
                    }
                    // Cleared only after the decision above, so the first load after a failure
                    // still triggers a full refresh.
                    adFailed = false;
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                    refreshNativeAdView(refresh);
                }
            });
        }

        @Override
        public final void onAdFailedToLoad(final int errorCode) {
            AppContext.handler.post(new Runnable() {
                @Override
                public final void run() {
                    AppLogger.log(4, "INativeAdHolder", "loadNativeAd onAdFailedToLoad "
                            + AdLogicFactory.getErrorName(errorCode) + " "
                            + errorCode);
                    // A failure always forces a full refresh, so the fallback view can take the
                    // ad's place.
                    adLoaded = false;
                    adFailed = true;
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(errorCode);
                    }
                    refreshNativeAdView(true);
                }
            });
        }
    };
    /**
     * Refreshes recent files sync when bookmarks change. Registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver bookmarksReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.fenlerel.bookmarks.updated".equals(intent.getAction()))
                RecentFilesSync.refresh();
        }
    };
    /**
     * Folder that a new or converted document is saved to. onNewFileRequested (only when given a
     * bundle) and onFabItemSelected set it; scan, convert and open results read it later, so it
     * can still hold the value from an earlier request.
     */
    Uri saveAsUri = null;
    private boolean eulaRequested;
    private AHBottomNavigation bottomNavigation;
    /**
     * Merges the two parallel native ad requests. Its requestFinished flag blocks new requests in
     * loadNativeAdIfNeeded until the current pair has finished.
     */
    volatile CombinedAdListener combinedAdListener = new CombinedAdListener();
    /**
     * Posted by loadNativeAdIfNeeded with a 100 ms delay. It refreshes the placement, picks the
     * fallback content and, when the placement is valid, starts two native ad loads at once.
     */
    private Runnable loadAdRunnable = new Runnable() {
        @Override
        public final void run() {
            adPlacement = AdLogicFactory.getNativeAdPlacement(AdLogicFactory.NativeAdsType.RECENT_FILES_OS);
            List<String> items = getNoFillContentList();
            // Picks one no-fill item at random; for example, a list of three uses nextInt(3),
            // giving an index from 0 to 2. An empty list falls back to the remove-ads content, and
            // a null list leaves the previous choice.
            if (items != null) {
                int size = items.size();
                if (size > 1) {
                    selectedAdContent = items.get(new Random().nextInt(size));
                } else if (size == 1) {
                    selectedAdContent = items.get(0);
                } else if (size == 0) {
                    selectedAdContent = "RemoveAds";
                }
            }
            if (hasNativeAd(false)) {
                AppLogger.log(4, "INativeAdHolder", "loadNativeAd request started");
                // Every flag is reset before the requests start, so tryNotify waits for both new
                // results. requestFinished set to false blocks further requests until then.
                CombinedAdListener listener = combinedAdListener;
                listener.firstLoaded = false;
                listener.secondLoaded = false;
                listener.firstFailed = false;
                listener.secondFailed = false;
                listener.firstUsesOld = false;
                listener.secondUsesOld = false;
                listener.requestFinished = false;
                listener.errorCode = -1;
                firstLoadingAd = adLogic.loadNativeAd(adPlacement, new AdLoadCallback() {
                    @Override
                    public final void onAdLoaded() {
                        combinedAdListener.onFirstAdLoaded();
                    }

                    @Override
                    public final void onAdFailedToLoad(int reason) {
                        combinedAdListener.onFirstAdFailed(reason);
                    }
                });
                secondLoadingAd = adLogic.loadNativeAd(adPlacement, new AdLoadCallback() {
                    @Override
                    public final void onAdLoaded() {
                        combinedAdListener.onSecondAdLoaded();
                    }

                    @Override
                    public final void onAdFailedToLoad(int reason) {
                        combinedAdListener.onSecondAdFailed(reason);
                    }
                });
                // On the very first load the shown slots are still empty, so the in-flight handles
                // are shown until tryNotify decides.
                if (firstNativeAd == null) {
                    firstNativeAd = firstLoadingAd;
                }
                if (secondNativeAd == null) {
                    secondNativeAd = secondLoadingAd;
                }
                // Home redraws so that it binds the new handles.
                Fragment frag = getCurrentFragment();
                if (frag instanceof OsHomeFragment) {
                    FragmentRefresher.run(((OsHomeFragment) frag).refreshRunnable);
                }
            }
        }
    };
    public ToolbarWrapper toolbarWrapper = null;
    /**
     * Click handler for the remove-ads fallback view. It logs a go-premium click and opens the
     * premium screen for the ad-free feature.
     */
    private View.OnClickListener removeAdsClick = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            Analytics.event(PremiumManager.getInstance().getLicenseInfo().getEventClickGoPremium())
                    .param("clicked_by", "remove_ads").send();

            GoPremium.start(HomeBrowserActivity.this, null, FeaturesCheck.AD_FREE, "Feature");
        }
    };
    /**
     * Click handler for the other fallback layout. Any failure to start the filler intent is only
     * logged.
     */
    private View.OnClickListener adFillerClick = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            try {
                startActivity(MonetizationUtils.getFillerIntent("OfficeSuiteForPCAdFiller"));
            } catch (Throwable th) {
                ThrowableExtension.printStackTrace(th);
            }
        }
    };
    private CollapsingToolbarLayout collapsingToolbar;
    private AdBanner bannerAd;
    /**
     * Parsed no-fill list, built once by getNoFillContentList and kept for the activity's
     * lifetime.
     */
    private List<String> noFillItems;
    private LocalSearchEditText searchEditText;

    /**
     * Snackbars are anchored above the bottom navigation bar.
     */
    @Override
    protected final View getSnackbarAnchor() {
        return bottomNavigation;
    }

    @Override
    protected final int getSnackbarContainerId(boolean barOnlyLayout) {
        if (barOnlyLayout)
            return R.id.snackbar_layout;
        else
            return R.id.main_layout;
    }

    /**
     * Does no setup at all when the task hack reports that it handled creation. Otherwise it
     * registers the account listener, restores the root fragments, picks the starting tab, colors
     * the status bar, starts the first ad load and registers the bookmarks receiver.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        if (kitKatTaskHackOnCreate())
            return;

        views.start();
        super.onCreate(bundle);
        LoginManager2.get(this).addListener(accountListener);
        ViewUI.inflate(this);
        Follow.start(this);
        DialogMoreRate.initMoreApp(this);
        breadCrumbs.setBreadCrumbsListener(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ActivityUtils.setTaskDescription(this, R.string.app_name, R.drawable.icon_office);

        // Cleared at the end of the first onResume.
        startupPending = true;

        if (VersionCompatibilityUtils.requiresThemeSetup()) {
            ThemeHelper.apply(this);
        }

        if (ProductConfig.getKddiConfig() != null) {
            KddiSupport.init(this);
        }

        // Show premium promotion activity once, when all conditions are met.
        if (PremiumManager.get().shouldShowPromo() && !pickerMode)
            showQueuedDialog(new PromoDialog());

        checkLoginAfterLicense = false;
        // The resolved intent URI decides further down whether a starting tab is chosen from saved
        // settings.
        Uri intentUri = FileEntryFactory.resolveUri(getIntent().getData(), true);
        FileUtils.isBrowsableArchive(FileEntryFactory.getExtension(intentUri));
        checkLoginAfterLicense = false;

        // Old remote temp files are cleared on a pool thread. onDestroy runs the same cleanup on
        // the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                deleteRemoteTempFiles();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        SystemFontScanner.ensureSystemFonts();

        MessageCenterController.getInstance().startPreloadMessagesSave();
        MessageCenterController.getInstance().checkForWhatIsNewMessageIfNeeded();

        Analytics.event("app_open").param("from", "FileBrowser").send();

        // Guarded so that this activity instance registers the sync receiver only once.
        if (syncReceiver == null) {
            syncReceiver = new SyncReceiver();
            AppContext.registerLocalReceiver(syncReceiver, new IntentFilter(SyncEntry.getSyncAction()));
        }

        // After recreation the fragment manager already holds the root fragments. They are found
        // by tag and all hidden, then only the root whose scheme was saved in onSaveInstanceState
        // is shown; for example, a saved chats URI shows the chats fragment.
        if (bundle != null) {
            Uri lastActiveFragment = (Uri) bundle.getParcelable("last_active_fragment");
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            driveFragment = (DriveFragmentsContainer) fragmentManager.findFragmentByTag("drive_fragment_tag");
            if (driveFragment != null) {
                transaction.hide(driveFragment);
                // The drive container is told it was restored before the transaction commits.
                driveFragment.onRestored();
            }
            homeFragment = fragmentManager.findFragmentByTag("home_fragment_tag");
            if (homeFragment != null)
                transaction.hide(homeFragment);
            chatsFragment = fragmentManager.findFragmentByTag("chats_fragment_tag");
            if (chatsFragment != null)
                transaction.hide(chatsFragment);
            if (lastActiveFragment != null) {
                if ("account".equals(lastActiveFragment.getScheme()))
                    transaction.show(driveFragment);
                else if ("os_home".equals(lastActiveFragment.getScheme()))
                    transaction.show(homeFragment);
                else if ("chats".equals(lastActiveFragment.getScheme()))
                    transaction.show(chatsFragment);
            }

            transaction.commit();
        }

        setupBottomNavigation();
        String intentAction = getIntent().getAction();
        // A starting tab is chosen only on a fresh start without saved state, when the intent
        // lacks an action or data, and only while collaboration is enabled.
        if (bundle == null && (TextUtils.isEmpty(intentAction)
                || (intentUri == null)) && CollaborationSettings.isEnabled()) {
            // When data is present, the tab follows the fragment that is already open.
            if (intentUri != null) {
                selectTabForFragment(getCurrentFragment());
            } else if (LoginManager2.get((Context) null).isLoggedIn() && NetworkUtils.isConnected()) {
                Uri lastVisited = Uri.parse(settingsPrefs.getString("lastOpenedPath", ""));

                if (!IListEntry.HOME_URI.equals(lastVisited)) {
                    if (FileEntryFactory.isAccountUri(lastVisited))
                        bottomNavigation.setCurrentItem(0);
                    else if (IListEntry.CHATS_URI.equals(lastVisited))
                        bottomNavigation.setCurrentItem(2);
                    else
                        bottomNavigation.setCurrentItem(1);
                } else {
                    bottomNavigation.setCurrentItem(1);
                }

            } else {
                bottomNavigation.setCurrentItem(1);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if (getWindow() != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                int defColor = getWindow().getStatusBarColor();
                // Darkens the window's status bar color by scaling red, green and blue by about
                // 0.2 while keeping alpha. For example, 0xFF3366CC becomes 0xFF0A1428 (51 to 10,
                // 102 to 20, 204 to 40).
                defaultStatusBarColor = (((int) ((defColor & 0xff) * 0.19999999F)) | ((defColor >>> 24) << 24) | (((int) ((defColor >> 16 & 0xff) * 0.19999999F)) << 16) | (((int) ((defColor >> 8 & 0xff) * 0.19999999F)) << 8));
                translucentStatusBarColor = getResources().getColor(R.color.fc_status_bar_translucent);
                window.setStatusBarColor(translucentStatusBarColor);
            }
        }

        if (getWindow() != null) {
            View decorVie = getWindow().getDecorView();
            if (decorVie != null) {
                // Layout-stable keeps the content size fixed as the system bars change.
                decorVie.setSystemUiVisibility(decorVie.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);

        bannerAd = AdBannerFactory.create(this);
        // Forced first load. It can run because CombinedAdListener.requestFinished starts as true.
        loadNativeAdIfNeeded(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fenlerel.bookmarks.updated");
        AppContext.registerLocalReceiver(bookmarksReceiver, intentFilter);

        Intent intent = getIntent();

        String action = intent != null ? intent.getAction() : null;
        // The new-PDF shortcut opens the new-from-template screen and starts the scanner with
        // request code 10, whose result opens the scanned pdf.
        if ("com.dalnevia.office.OfficeIntent.SHORTCUT_NEW_PDF".equals(action)) {
            navigateTo(IListEntry.TEMPLATES_NEW_URI, null, null);
            startScanActivity(10);
        }

        searchEditText = (LocalSearchEditText) findViewById(com.dalnevia.libfilemng.R.id.searchTextToolbar);
        FileTypeUtils.init();

        WordText.loadAdBefore(this, "read_activity");
    }

    @Override
    public void onBackPressed() {
        // Back first launches any pending intent instead of navigating.
        if (pendingIntent != null) {
            startActivity(pendingIntent);
            pendingIntent = null;
            return;
        }
        Fragment fragment = getCurrentFragment();
        // In the drive tab, back pops the container's own child stack (the folder shown again
        // reports its location, none being expected). Only when that stack is empty does the
        // activity's default back handling run.
        if (isDriveFragmentVisible()) {
            expectedUri = null;
            if (!driveFragment.childManager.popBackStackImmediate())
                super.onBackPressed();
        } else if (fragment instanceof BasicDirFragment) {
            // In a folder, back first collapses an open FAB menu, then lets the fragment go up a
            // level. When the fragment has nothing left to handle, the rate dialog is shown
            // instead of leaving. Other fragment types swallow back.
            if (!fabController.collapse(false))
                if (!((BasicDirFragment) fragment).handleBackPressed()) {
                    DialogMoreRate dr = new DialogMoreRate();
                    dr.show(this);
                }
        }
    }

    /**
     * True runs the fragment's full refresh runnable; false runs only its ad update runnable.
     * Nothing happens unless the current fragment is a BasicDirFragment.
     */
    private void refreshNativeAdView(boolean requestFocus) {
        Fragment fragment = getCurrentFragment();
        if (!(fragment instanceof BasicDirFragment))
            return;
        BasicDirFragment dirFragment = (BasicDirFragment) fragment;
        if (requestFocus) {
            FragmentRefresher.run(dirFragment.refreshRunnable);
        } else {
            FragmentRefresher.run(dirFragment.adUpdateRunnable);
        }
    }

    /**
     * The account listener calls this on login and logout. It refreshes recents sync and switches
     * file type state to match the new sign-in state.
     */
    @Override
    protected final void onAccountChanged() {
        super.onAccountChanged();
        RecentFilesSync.refresh(false, true);

        if (LoginManager2.get(this).isLoggedIn()) {
            FileTypeUtils.onLoggedIn();
        } else {
            FileTypeUtils.onLoggedOut();
        }
    }

    /**
     * Stores the current root's URI, so that onCreate can show the root with the same scheme on
     * restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BasicDirFragment current = (BasicDirFragment) getCurrentFragment();
        if (current != null) {
            outState.putParcelable("last_active_fragment", current.getUri());
        }
    }

    /**
     * Also reapplies the bottom navigation rules and reloads a lightweight files list.
     */
    @Override
    protected final void refreshUi() {
        super.refreshUi();
        updateBottomNavVisibility(CollaborationSettings.isEnabled());
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof LightweightFilesFragment) {
            LightweightFilesFragment lightweightFilesFragment = (LightweightFilesFragment) fragment;
            lightweightFilesFragment.reload();
        }
    }

    /**
     * Pairs with onStart: the message center stops updating this activity once it is no longer
     * visible.
     */
    @Override
    public void onStop() {
        setExportActivityRunning(false);
        MessageCenterController.getInstance().removeUIUpdater(this);
        super.onStop();
    }

    @Override
    public final AdLogic.NativeAdHandle getFirstNativeAd() {
        return firstNativeAd;
    }

    @Override
    public final AdLogic.NativeAdHandle getSecondNativeAd() {
        return secondNativeAd;
    }

    /**
     * The flag separates placement checks from fragments, whose result is remembered in
     * adNeedsRefresh, from internal checks, which pass false and leave that flag alone.
     */
    @Override
    public final boolean hasNativeAd(boolean isPlacementCheck) {
        boolean result = (adLogic != null && adPlacement != null && adPlacement.isValid());
        if (isPlacementCheck) {
            adNeedsRefresh = result;
        }
        AppLogger.log(4, "INativeAdHolder", "hasNativeAd(" + isPlacementCheck + ") = " + result);
        return result;
    }

    @Override
    public final AdLogic getAdLogic() {
        return adLogic;
    }

    @Override
    public final void setAdListener(AdLoadCallback adListener) {
        this.adListener = adListener;
    }

    /**
     * Follows onResume and onPause through the resumed flag.
     */
    @Override
    public final boolean isPaused() {
        return !resumed;
    }

    /**
     * Called on resume and on license change. It iterates over a copy of the list, so a listener
     * may remove itself inside onLicenseUpdated.
     */
    @Override
    public final void updatePremiumUi() {
        refreshNavigationDrawer();
        invalidateOptionsMenu();
        List<DialogListener> listenersCopy = new ArrayList<>(dialogListeners);
        for (DialogListener dialogListener : listenersCopy) {
            dialogListener.onLicenseUpdated();
        }

        boolean hadNativeAdBefore = hasNativeAd(false);
        adPlacement = AdLogicFactory.getNativeAdPlacement(AdLogicFactory.NativeAdsType.RECENT_FILES_OS);
        boolean hasNativeAdAfterPurch = hasNativeAd(false);
        AppLogger.log(4, "INativeAdHolder", String.format(Locale.ENGLISH, "updatePremiumUi hasNative before:%b -> after:%b", hadNativeAdBefore, hasNativeAdAfterPurch));
        // Reloads when the ad is still wanted and either an earlier attempt finished (loaded or
        // failed) or ads were off before. For example, a license that turns ads on gives false
        // then true, which reloads.
        if ((adFailed || adLoaded || !hadNativeAdBefore) && hasNativeAdAfterPurch) {
            reloadNativeAd(true);
        }
        // A change in either direction redraws, so the ad slot appears or disappears. For example,
        // buying ad-free gives true then false, which redraws without loading.
        if (hadNativeAdBefore != hasNativeAdAfterPurch) {
            refreshNativeAdView(true);
        }
    }

    /**
     * The count itself is ignored. Each call hops to the main thread if needed and refreshes the
     * drawer; onResume calls it with -1 just to refresh.
     */
    @Override
    public final void onUnreadCountChanged(int newCount) {
        if (isFinishing())
            return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshUiOnMain();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    refreshUiOnMain();
                }
            });
        }
    }

    private void refreshUiOnMain() {
        refreshNavigationDrawer();

        // The fonts badge is only updated while the drawer is open.
        if (drawer != null && drawerOpened) {
            FontsPromoDialog.updateBadge();
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.file_browser_singlepane;
    }

    @Override
    protected final Uri getDefaultUri() {
        return IListEntry.HOME_URI;
    }

    /**
     * Guarded so repeated calls before the next resume do not stack EULA screens; onResume resets
     * the guard at its end. The result comes back as request code 5954.
     */
    @Override
    protected final void showEula() {
        if (eulaRequested) {
            return;
        }
        eulaRequested = true;
        startActivityForResult(new Intent(this, EulaActivity.class), 5954);
    }

    @Override
    protected final BrowserController createController(FileBrowserActivity activity) {
        return new OfficeBrowserController(activity);
    }

    /**
     * Maps special URIs to fragments. URIs that only start another screen (browse, premium,
     * add-ons) return a DummyFragment, and any other URI gives null.
     */
    @Override
    protected final Fragment createSpecialFragment(Uri uri) {
        if (uri == null) return null;

        String path = uri.toString();
        Fragment result = null;
        if (IListEntry.BROWSE_URI.equals(uri)) {
            // Browse starts the picker with request code 4329.
            HomeBrowserActivity.browseFiles(this);
            return new DummyFragment();
        } else if (IListEntry.TEMPLATES_NEW_URI.equals(uri) || IListEntry.TEMPLATES_URI.equals(uri) || IListEntry.TEMPLATES_PICK_URI.equals(uri)) {
            // Templates are sorted by name. The new and pick variants hide the context menu.
            result = new TemplatesFragment();

            Bundle args = new Bundle();
            DirSort sort;
            sort = DirSort.Name;
            args.putSerializable("fileSort", sort);
            if (IListEntry.TEMPLATES_NEW_URI.equals(uri) || IListEntry.TEMPLATES_PICK_URI.equals(uri))
                args.putInt("hideContextMenu", 1);
            args.putParcelable("folder_uri", uri);
            result.setArguments(args);

        } else if (IListEntry.HOME_URI.equals(uri)) {
            // Home keeps the order its source gives, without sorting.
            result = new OsHomeFragment();
            Bundle args = new Bundle();
            DirSort sort;
            sort = DirSort.Nothing;
            args.putSerializable("fileSort", sort);
            args.putParcelable("folder_uri", uri);
            result.setArguments(args);
        } else if (IListEntry.HOME_COMPONENT_URI.equals(uri)) {
            result = new HomeCompomentFragment();
        } else if ("go_premium://".equals(path)) {
            // An upgrade is offered when a premium upgrade is possible, or a pro upgrade at
            // product level 4. Otherwise the registration dialog opens.
            boolean canUpgrade = PremiumManager.get().getLicenseInfo().canUpgradeToPremium() || (PremiumManager.get().getLicenseInfo().canUpgradeToPro() && ProductConfig.getProductLevel() == 4);
            if (canUpgrade) {
                StatManager.trackEvent
                        (StatArg.Category.ModuleType.PREM_UPGRADE, "menu", "go_premium");

                Analytics.event(PremiumManager.get().getLicenseInfo().getEventClickGoPremium())
                        .param("clicked_by", "side_bar").send();

                GoPremium.start((Activity) this, (Intent) null, (Feature) null, "Side bar");
            } else {
                RegistrationDialogs.show(this, "navigationDrawer", null);
            }
            result = new DummyFragment();
        } else if ("addons://".equals(path)) {
            StatManager.trackEvent(StatArg.Category.ModuleType.NORMAL, "menu", "AddOnStatus");
            PremiumAddonsActivity.start(this);
            result = new DummyFragment();
        }

        return result;
    }

    /**
     * Starts a blank document of the given type in the given folder, with no save folder or
     * analytics module.
     */
    public static void createNewFile(NewFileType type, Uri dir, Activity activity) {
        launchNewDocument(type, dir, activity, null, null);
    }

    private static void launchNewDocument(NewFileType type, Uri dir, Activity activity, Uri saveAsUri, String analyticsModule) {
        // The spreadsheet launcher is the default. The text and presentation types pick their own
        // launchers, and any other type keeps the default.
        ComponentName componentName = Component.Excel.launcher;

        if (type == NewFileType.WORD) {
            componentName = Component.Word.launcher;
        } else if (type == NewFileType.POWERPOINT) {
            componentName = Component.PowerPoint.launcher;
        }

        // The folder goes in as the intent data, and the save folder and analytics module as
        // extras. NEW_TASK starts the editor in its own task.
        Intent intent = new Intent("com.dalnevia.office.OfficeIntent.NEW_DOCUMENT", dir)
                .setComponent(componentName);

        IntentHelper.prepareIntent(intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("save_as_path", saveAsUri);

        if (analyticsModule != null)
            intent.putExtra("flurry_analytics_module", analyticsModule);
        startIntent(intent, activity, false);
    }

    /**
     * Starts the scanner app with an intent whose result is the created pdf file, or offers to
     * install the scanner when it is missing.
     *
     * @param requestCode a request code to identify the result of intent.
     */
    private void startScanActivity(int requestCode) {
        // Nothing happens when no scanner install URL is configured.
        if (ProductConfig.getScanAppUrl() != null) {
            final String scanPackage = SystemUtils.getScannerPackage(AppGlobals.context);
            // An installed scanner is started by explicit component. If that activity is not
            // found, the scanner's launcher is opened instead.
            if (scanPackage != null) {
                Intent intent = new Intent(scanPackage + ".action.SCAN");
                intent.setComponent(new ComponentName(scanPackage, scanPackage + ".ScanActivity"));
                ActivityUtils.startForResultOrElse(this, intent, requestCode, new ActivityUtils.NotFoundCallback() {
                    @Override
                    public void onActivityNotFound() {
                        launchInstalledApp(HomeBrowserActivity.this, scanPackage);
                    }
                });
            } else {
                // When no scanner is installed, an install promo is shown with a campaign taken
                // from the request code.
                String url = MonetizationUtils.appendCampaign(ProductConfig.getScanAppUrl(), MonetizationUtils.getCampaign(requestCode));
                if (!TextUtils.isEmpty(url)) {
                    final Intent intent = AppPromoIntents.createInstallIntent(Uri.parse(url), null, getString(R.string.home_quick_pdf), R.drawable.quickscan_logo);
                    intent.putExtra("com.fenlerel.producttitle", getString(R.string.scan_with_pdf));
                    intent.putExtra("com.fenlerel.productdescription", getString(R.string.install_to_scan));
                    ActivityUtils.startSafely(this, intent);
                }
            }
        }
    }

    /**
     * Any failure, such as a package that has no launcher intent, is swallowed.
     */
    public static void launchInstalledApp(Activity activity, String packageId) {
        try {
            Intent intent = activity.getPackageManager()
                    .getLaunchIntentForPackage(packageId);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityUtils.startSafely(activity, intent);
        } catch (Throwable e) {
            // can't start
        }
    }

    @Override
    public final void onNewFileRequested(NewFileType type, String location) {
        onNewFileRequested(type, location, null);
    }

    /**
     * Routes a new-file request by type. Scan types go to the scanner, pdf conversion and signing
     * open a file picker, and all other types launch a blank editor document in the current
     * folder.
     */
    @Override
    public final void onNewFileRequested(NewFileType type, String location, Bundle bundle) {
        String analyticsModule = null;
        // saveAsUri changes only when a bundle is given; otherwise the earlier value stays.
        if (bundle != null) {
            saveAsUri = (Uri) bundle.getParcelable("save_as_path");
            analyticsModule = bundle.getString("flurry_analytics_module");
        }
        if (type == NewFileType.PDF) {
            GaTracker.trackEvent("FB", location, "new_pdf");
            // Request code 10 opens the scanned pdf when it comes back.
            startScanActivity(10);
        } else if (type == NewFileType.WORD_CONVERT) {
            // A conversion stops when the build disables it or the feature check fails. While a
            // pdf export is running, its progress dialog is shown instead.
            if (BuildInfo.isFeatureDisabled("SupportConvertFromPdf")) {
                BuildInfo.showFeatureUnavailable(this);
                return;
            }
            if (FeaturesCheck.run(this, FeaturesCheck.SCAN_TO_WORD, false)) {
                if (pdfExportManager != null && pdfExportManager.isExporting()) {
                    pdfExportManager.showDialog();
                    return;
                }
                GaTracker.trackEvent("FB", location, "scan_to_word");
                // Request codes 11 and 12 send the scanned pdf to text-document or spreadsheet
                // conversion in onActivityResult.
                startScanActivity(11);
            }
        } else if (type == NewFileType.EXCEL_CONVERT) {
            if (BuildInfo.isFeatureDisabled("SupportConvertFromPdf")) {
                BuildInfo.showFeatureUnavailable(this);
                return;
            }
            if (FeaturesCheck.run(this, FeaturesCheck.SCAN_TO_EXCEL, false)) {
                if (pdfExportManager != null && pdfExportManager.isExporting()) {
                    pdfExportManager.showDialog();
                    return;
                }
                GaTracker.trackEvent("FB", location, "scan_to_excel");
                startScanActivity(12);
            }
        } else if (type == NewFileType.PDF_CONVERT) {
            if (BuildInfo.isFeatureDisabled("SupportConvertToPdf")) {
                BuildInfo.showFeatureUnavailable(this);
                return;
            }
            if (FeaturesCheck.run(this, FeaturesCheck.PDF_EXPORT, false)) {
                if (pdfExportManager != null && pdfExportManager.isExporting()) {
                    pdfExportManager.showDialog();
                    return;
                }
                // Picker for the pdf export source; its result comes back as request code 7.
                Intent intent = new Intent(AppContext.get(), FileSaver.class);
                putPathExtra(intent, IListEntry.ROOT_URI);
                intent.putExtra("save_as_path", saveAsUri);
                intent.putExtra("mode", FileSaverMode.PickFile);
                intent.putExtra("title", getString(R.string.convert_to_pdf_select_source_file_title));
                if (analyticsModule != null)
                    intent.putExtra("flurry_analytics_module", analyticsModule);

                Uri myDocuments = FileTypeUtils.getMyDocumentsUri();
                if (myDocuments != null)
                    intent.putExtra("myDocumentsUri", myDocuments);

                // Visible files are documents minus pdf extensions, so a pdf cannot be picked for
                // conversion to pdf.
                FilterDiff filter = new FilterDiff(new DocumentsFilterExcludeIWorksFiles(), new CustomFilesFilter(Component.Pdf.getExts()));

                // No visibility filter is added in builds that skip file filters.
                if (!VersionCompatibilityUtils.skipsFileFilters())
                    intent.putExtra("filter_visibility", (Parcelable) filter);
                startFileCommander(intent, 7, this);
            }
        } else if (type == NewFileType.PDF_SIGN) {
            // Picker limited to pdf files; its result comes back as request code 9.
            Intent intent = new Intent(AppContext.get(), FileSaverOffice.class);
            intent.putExtra("background_by_ext", true);
            putPathExtra(intent, IListEntry.ROOT_URI);
            intent.putExtra("save_as_path", saveAsUri);
            intent.putExtra("mode", FileSaverMode.PickFile);
            intent.putExtra("title", getString(R.string.pdf_sign_select_file_title));
            if (analyticsModule != null)
                intent.putExtra("flurry_analytics_module", analyticsModule);

            Uri myDocuments = FileTypeUtils.getMyDocumentsUri();
            if (myDocuments != null)
                intent.putExtra("myDocumentsUri", myDocuments);

            if (!VersionCompatibilityUtils.skipsFileFilters())
                intent.putExtra("filter_visibility", (Parcelable) new CustomFilesFilter(Component.Pdf.getExts()));
            startFileCommander(intent, 9, this);
        } else {
            // Other types create a blank document in the folder of the current DirFragment, or
            // with null data when there is none.
            launchNewDocument(type, getCurrentDirUri(), this, saveAsUri, analyticsModule);
        }
    }

    /**
     * The picker starts in the last browsed folder when one is known.
     */
    private void putPathExtra(Intent intent, Uri defaultPath) {
        if (this instanceof UriHolder) {
            Uri referrer = getActivityUri((UriHolder) this);
            if (referrer != null) {
                intent.putExtra("path", referrer);
            }
        } else {
            if (defaultPath != null) {
                intent.putExtra("path", defaultPath);
            }
        }
    }

    /**
     * Pauses the banner, marks the activity as paused for the ad host, and unregisters the editor
     * launch receiver registered in onResume.
     */
    @Override
    protected void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        resumed = false;
        setExportActivityRunning(false);
        super.onPause();

        if (editorLaunchReceiver != null) {
            AppContext.unregisterLocalReceiver(editorLaunchReceiver);
        }
    }

    /**
     * Runs the resume checks in this order: login, license, recovery, theme, EULA, receiver,
     * promos and fonts, premium dialogs and ad state, then any pending browse and launch work.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        // An interstitial still open is dismissed when monetization asks for it.
        if (interstitialDialog != null && MonetizationUtils.shouldDismissInterstitial()) {
            interstitialDialog.dismiss();
        }
        resumed = true;
        setExportActivityRunning(true);
        final ILogin login = LoginManager2.get(this);
        boolean currentState = login.needsReauthentication();
        // Login is requested again when it was asked for earlier, or when the account needs
        // re-authentication and no login dialog is shown.
        if (loginRequested || (currentState && !loginDialogShown)) {
            requestLogin(null, null);
        }
        // After the license check, login may be requested if checkLoginAfterLicense is set;
        // onCreate clears that flag.
        PremiumManager.get().runAfterLicenseCheck(new Runnable() {
            @Override
            public void run() {
                AppLogger.log(3, "FileBrowser", "licenseCheckFinished");
                if (HomeBrowserActivity.this.checkLoginAfterLicense && LoginManager2.shouldShowLogin(login) && !loginDialogShown) {
                    requestLogin(null, null);
                }
            }
        });
        // When the user is signed in and no re-authentication is pending, an initial screen dialog
        // that is still shown is closed.
        if (login.isLoggedIn() && !currentState && !loginDialogShown && currentDialog instanceof InitialScreenDialog) {
            dismissLoginDialog();
        }

        if (DebugFlags.EDITOR_LAUNCHER_DEBUG.on) {
            for (ActivityManager.RecentTaskInfo rti : RecentTasks.getRecentTasks()) {
                new StringBuilder().append(rti.id).append(" ").append(rti.baseIntent.getComponent().getClassName());
            }
        }

        DocumentRecoveryManager.cleanStaleTempDirs(this);
        // One recovery dialog is queued however many candidates match. On the first resume any
        // candidate queues it; later, only a candidate not yet shown does.
        List<DocumentRecoveryManager.RecoveryData> recoveryCandidates = DocumentRecoveryManager.getRecoveryDirs(this, true);
        if (recoveryCandidates != null && recoveryCandidates.size() > 0) {
            if (!startupPending) {
                for (DocumentRecoveryManager.RecoveryData data : recoveryCandidates) {
                    if (!data.isShown) {
                        showQueuedDialog(new DocumentRecoveryDialog());
                        break;
                    }
                }
            } else {
                showQueuedDialog(new DocumentRecoveryDialog());
            }
        }
        startupPending = false;

        if (VersionCompatibilityUtils.requiresThemeSetup()) {
            ThemeHelper.apply(this);
        }

        if (EulaSettings.needsAcceptance() || EulaSettings.hasNewVersion()) {
            showEula();
        }

        // A new receiver is made on each resume, and onPause unregisters it.
        editorLaunchReceiver = new EditorLaunchReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.dalnevia.office.EDITOR_LAUNCHED");
        AppContext.registerLocalReceiver(editorLaunchReceiver, intentFilter);

        showPromoWhenLicensed();
        if (!pickerMode) {
            // Pending pro upgrades are checked only on the first resume.
            if (firstResume) {
                ProUpgrade.checkPending();
            }
            if (FontsManager.isFontsSupported()) {
                boolean isSubscription = PremiumManager.get().isPremium();
                // Fonts are downloaded in a foreground service only for non-premium users, when a
                // download is needed and a target zip file exists. Any failure to start the
                // service is ignored.
                if (FontsManager.needsDownload() && !isSubscription) {
                    File zipFile = FontsManager.getFontsZipFile();
                    if (zipFile != null) {
                        try {
                            Intent downloadService = new Intent(this, FileDownloadService.class);
                            downloadService.putExtra("actionMode", 2);
                            downloadService.putExtra("fileSize", FontsManager.getDownloadSize(isSubscription));
                            downloadService.putExtra("fileUrl", FontsManager.getDownloadUrl(isSubscription));
                            downloadService.putExtra("zipFile", zipFile);
                            ContextCompat.startForegroundService(this, downloadService);
                        } catch (Exception e) {
                        }
                    }
                }
                if (FontsManager.shouldShowFontsPromo() && AppConfig.instance.isFontsPromoEnabled()) {
                    // check for buy promo
                    if (VersionCompatibilityUtils.shouldInitPromoTimer() && PromoTimer.getTimestamp("com.ms.fonts.fm_buy") == 0L) {
                        // The buy promo timer is scheduled once, a day (86400000 ms) ahead, while
                        // its timestamp is still 0.
                        PromoTimer.schedule("com.ms.fonts.fm_buy", 86400000L);
                    }
                    // Queued once per process, when the timer is due.
                    if (!fontsPromoShown && PromoTimer.isDue("com.ms.fonts.fm_buy")) {
                        showQueuedDialog(new FontsPromoDialog());
                        fontsPromoShown = true;
                    }
                }
            }
        }

        showPremiumDialogIfNeeded();
        updatePremiumUi();

        // A browse requested for resume runs only once: handleActivityResultFile sets
        // browseStarted when a picked file comes back.
        if (browseOnResume && !browseStarted) {
            browseFiles(this);
        }

        onUnreadCountChanged(-1);

        // Clears the EULA guard so that a later resume can request it again.
        eulaRequested = false;

        IntentHelper.checkPendingLaunch();

        updateBottomNavVisibility(CollaborationSettings.isEnabled());
    }

    /**
     * Waits for the license check, then queues the promo dialog if the premium manager wants one.
     * In effect the dialog is queued only with a promo config, or for a trial user outside picker
     * mode.
     */
    private void showPromoWhenLicensed() {
        final PremiumManager premiumManager = PremiumManager.getInstance();
        premiumManager.runAfterLicenseCheck(new Runnable() {
            @Override
            public void run() {
                if (!premiumManager.shouldShowPromo())
                    return;
                if (!firstResume || ProductConfig.getPromoConfig() != null || premiumManager.isTrial()) {
                    if (premiumManager.isTrial() && !pickerMode || ProductConfig.getPromoConfig() != null)
                        showQueuedDialog(new PromoDialog());
                }
            }
        });
    }

    @Override
    protected final void showLoginDialog(ILogin login, String email, String link) {
        showQueuedDialog(new InitialScreenDialog(login, email, link, this));
    }

    /**
     * Runs after onResume. It notifies the ready listener, then ends the first-resume phase that
     * tab reselection and onLocationChanged depend on.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (resumeListener != null) {
            resumeListener.onActivityReady(this);
        }

        firstResume = false;
    }

    /**
     * Queues the premium dialog returned by getPendingPremiumDialog, if there is one.
     */
    private void showPremiumDialogIfNeeded() {
        LaunchDialog dialog = getPendingPremiumDialog();
        if (dialog != null) {
            showQueuedDialog(dialog);
        }
    }

    /**
     * Returns at most one pending dialog and clears its flag, so each dialog shows once. Premium
     * users get only the trial-activated dialog. Others get, by priority, the unavailable,
     * subscription-expired, then premium-expired dialog; with both expired flags set, the
     * subscription dialog comes first and the premium one on a later call.
     */
    public static LaunchDialog getPendingPremiumDialog() {
        boolean trialActivated = settingsPrefs.getBoolean("showPremiumTrialActivatedDialog", false);
        boolean premiumExpired = settingsPrefs.getBoolean("showPremiumExpiredDialog", false);
        boolean subscriptionExpired = settingsPrefs.getBoolean("showPremiumSubscriptionExpiredDialog", false);
        boolean msConnectUnavailable = settingsPrefs.getBoolean("showMSConnectPremiumNotAvailableDialog", false);
        LaunchDialog dialog;
        if (PremiumManager.get().isPremium()) {
            if (trialActivated) {
                dialog = new PremiumTrialActivatedDialog();
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.remove("showPremiumTrialActivatedDialog");
                editor.apply();
                return dialog;
            }
        } else {
            if (msConnectUnavailable) {
                dialog = new MsConnectPremiumUnavailableDialog();
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.remove("showMSConnectPremiumNotAvailableDialog");
                editor.apply();
                return dialog;
            }
            if (subscriptionExpired) {
                dialog = new SubscriptionExpiredDialog();
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.remove("showPremiumSubscriptionExpiredDialog");
                editor.apply();
                return dialog;
            }
            if (premiumExpired) {
                dialog = new PremiumExpiredDialog();
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.remove("showPremiumExpiredDialog");
                editor.apply();
                return dialog;
            }
        }
        return null;
    }

    /**
     * Does nothing below Lollipop or without a window.
     */
    private void setStatusBarColorCompat(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null)
            getWindow().setStatusBarColor(color);
    }

    /**
     * With immediate set and a toolbar present, the update is posted to the toolbar's message
     * queue. Otherwise it runs at once.
     */
    @Override
    public final void setAppBarLocked(boolean shrink, boolean immediate) {
        if (immediate && collapsingToolbar != null) {
            collapsingToolbar.post(() -> {
                updateAppBarScroll(shrink);
            });
        } else {
            updateAppBarScroll(shrink);
        }
    }

    /**
     * Locks the app bar (no scroll flags) when asked to shrink while the bar is fully visible,
     * meaning it is not collapsible or its bottom is on screen. Otherwise the bar scrolls away,
     * comes back on any upward scroll and snaps. Only the locked case pads the content by the
     * bottom bar height when the fragment shows that bar.
     */
    private void updateAppBarScroll(boolean shrink) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (collapsingToolbar != null && collapsingToolbar.getVisibility() == View.VISIBLE) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            int flags = params.getScrollFlags();
            BasicDirFragment current = (BasicDirFragment) getCurrentFragment();
            boolean fullyVisible = (current != null)
                    && (!current.isAppBarCollapsible()
                    || (findViewById(R.id.app_bar_layout).getBottom() > 0));

            int bottomNavHeight = 0;
            if (shrink && fullyVisible) {
                params.setScrollFlags(0);
                if (current.showsBottomNavigation())
                    bottomNavHeight = bottomNavigation.getHeight();
            } else {
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            }

            // make sure bottom nav doesn't overlap recycler view's last item
            ViewUtils.setBottomPadding(findViewById(R.id.main_container), bottomNavHeight);

            // Layout params are reapplied only when the flags changed, which avoids a needless
            // relayout.
            if (flags != params.getScrollFlags()) {
                collapsingToolbar.setLayoutParams(params);
            }
        }
    }

    @Override
    public final void setAppBarLocked(boolean shrink) {
        setAppBarLocked(shrink, true);
    }

    /**
     * Height left for content: main layout minus app bar minus a visible bottom bar; for example,
     * 1800 - 200 - 150 = 1450 px. Returns 0 below Lollipop.
     */
    @Override
    public final int getVisibleContentHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return findViewById(R.id.main_layout).getHeight() - findViewById(R.id.app_bar_layout).getHeight()
                    - (bottomNavigation.getVisibility() == View.VISIBLE ? bottomNavigation.getHeight() : 0);
        }
        return 0;
    }

    @Override
    protected final void updateLayout() {
        super.updateLayout();
        updateFabPosition();
    }

    /**
     * Raises the FAB above a visible bottom bar by setting its bottom margin to the bar's height,
     * or to 0 when the bar is hidden.
     */
    private void updateFabPosition() {
        if (fabController != null) {
            int bottomMargin = 0;
            if (bottomNavigation.getVisibility() == View.VISIBLE) {
                bottomMargin = bottomNavigation.getMeasuredHeight();
                // Before the first layout the measured height is 0, so the bar is measured with
                // unspecified specs to get one.
                if (bottomMargin == 0) {
                    bottomNavigation.measure(0, 0);
                    bottomMargin = bottomNavigation.getMeasuredHeight();
                }
            }
            FabMenuController fab = fabController;
            // Only an attached FAB has a view to move.
            if (fab.isAttached) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fab.fabView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
                fab.fabView.setLayoutParams(layoutParams);
                fab.refresh();
            }
        }
    }

    @Override
    protected final ViewGroup getMainLayout() {
        return (ViewGroup) findViewById(R.id.main_layout);
    }

    /**
     * Stores the current container's folder as saveAsUri first, so a document created from the
     * menu is saved there. New pdf starts the scanner with request code 13 (choose open or
     * convert), new template opens templates with that folder, and other items go through the
     * options menu.
     */
    @Override
    protected final void onFabItemSelected(MenuItem item) {
        if (getCurrentFragment() != null && getCurrentFragment() instanceof IFilesController.IFilesContainer) {
            saveAsUri = ((IFilesController.IFilesContainer) getCurrentFragment()).getUri();
        } else {
            saveAsUri = null;
        }
        if (item.getItemId() == com.dalnevia.libfilemng.R.id.fb_new_pdf) {
            startScanActivity(13);
            return;
        }
        if (item.getItemId() == com.dalnevia.libfilemng.R.id.fb_new_template) {
            Bundle bundle;
            if (getCurrentFragment() instanceof IFilesController.IFilesContainer) {
                bundle = new Bundle();
                bundle.putParcelable("save_as_path", ((IFilesController.IFilesContainer) getCurrentFragment()).getUri());
            } else {
                bundle = null;
            }
            navigateTo(IListEntry.TEMPLATES_NEW_URI, null, bundle);
            return;
        }
        onOptionsItemSelected(item);
    }

    /**
     * The translucent color shows while search is hidden and the darkened color while it is shown.
     */
    @Override
    protected final void onSearchVisibilityChanged(int visibility) {
        if (visibility == View.GONE) {
            setStatusBarColorCompat(translucentStatusBarColor);
            return;
        }
        setStatusBarColorCompat(defaultStatusBarColor);
    }

    /**
     * Showing reapplies the visibility rules and the layout; hiding also hides the FAB.
     */
    @Override
    public final void setNavigationVisible(boolean visible) {
        if (visible) {
            updateBottomNavVisibility(true);
            updateLayout();
            return;
        }
        updateBottomNavVisibility(false);
        fabController.hide();
    }

    /**
     * The bar is shown only when asked for, collaboration is enabled, and the current fragment is
     * a folder that wants the bar.
     */
    private void updateBottomNavVisibility(boolean visible) {
        Fragment fragment = getCurrentFragment();
        setBottomNavVisible(visible && CollaborationSettings.isEnabled() && fragment instanceof BasicDirFragment && ((BasicDirFragment) fragment).showsBottomNavigation());
    }

    /**
     * Toggles the wrapping container when the layout has one, otherwise the shade and the bar
     * directly, then moves the FAB to match.
     */
    private void setBottomNavVisible(boolean visible) {
        AHBottomNavigation navigation = bottomNavigation;
        if (UiUtils.reportIfTrue(navigation == null)) {
            return;
        }
        int visibility = visible ? View.VISIBLE : View.GONE;
        View container = findViewById(R.id.fb_bottom_navigation_container);
        View shade = findViewById(R.id.fake_navigationbar_shade);
        if (container != null) {
            container.setVisibility(visibility);
        } else {
            shade.setVisibility(visibility);
            bottomNavigation.setVisibility(visibility);
        }
        updateFabPosition();
        // Once shown, each inner item container is made focusable.
        if (visible && !UiUtils.reportIfTrue(bottomNavigation == null)) {
            ViewUtils.ViewVisitor visitor = view -> {
                if (view.getId() == R.id.bottom_navigation_container) {
                    view.setFocusable(true);
                }
                return null;
            };
            ViewUtils.forEachView(bottomNavigation, visitor);
        }
    }

    /**
     * Refreshes the license before opening, so the opener sees current rights. Without storage
     * permission, a loading dialog and a permission request are queued, and the request runs the
     * opener.
     */
    @Override
    public final void openFile(final Uri uri, final String extension, final boolean readOnly) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                PremiumManager.get().refreshLicense();
                ArchiveOpener.open(HomeBrowserActivity.this, uri, extension, HomeBrowserActivity.this.saveAsUri, readOnly);
            }
        };
        if (!AppContext.hasStoragePermission()) {
            showQueuedDialog(new LoadingDialog());
            showQueuedDialog(new PermissionRequest(runnable));
            return;
        }
        runnable.run();
    }

    @Override
    public final LongPressMode getLongPressMode() {
        return LongPressMode.ContextMenu;
    }

    /**
     * An empty bar means setup returned early while collaboration was off. It is built now and the
     * current fragment's tab is selected.
     */
    @Override
    protected final void ensureBottomNavigation() {
        if (bottomNavigation.getItemsCount() == 0) {
            setupBottomNavigation();
            selectTabForFragment(getCurrentFragment());
        }
        updateBottomNavVisibility(CollaborationSettings.isEnabled());
    }

    /**
     * Shows the unread count on the Chats tab (index 2), with empty text for 0 or less. It is
     * skipped while the bar is hidden or empty; a bar with fewer than three items throws.
     */
    @Override
    protected final void updateMessagesBadge(int count) {
        super.updateMessagesBadge(count);

        final AHNotification.Builder builder = new AHNotification.Builder();
        builder.setText(count > 0 ? String.valueOf(count) : "");
        builder.setTextColor(ContextCompat.getColor(this, R.color.white));
        AHNotification notification = builder.build();

        if (bottomNavigation.getVisibility() == View.VISIBLE && bottomNavigation.getItemsCount() > 0) {
            AHBottomNavigation navigation = bottomNavigation;
            int index = 2;
            if (index > (navigation.getItemsCount() - 1)) {
                throw new IndexOutOfBoundsException(String.format(
                        Locale.US,
                        "The position (%d) is out of bounds of the items (%d elements)",
                        index,
                        navigation.getItemsCount()));
            }
            navigation.setNotification(notification, index);
        }
    }

    /**
     * Premium builds initialize the intent helper; other builds queue the promo dialog unless in
     * picker mode. On Lollipop and later, the items listener links the main layout, the bar and
     * the FAB.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);

        WindowSetup.apply(this);
        if (ProductConfig.isPremiumBuild()) {
            IntentHelper.init();
        } else {
            if (!pickerMode) {
                showQueuedDialog(new PromoDialog());
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ItemsListenerHolder.attach((CoordinatorLayout) getMainLayout(), bottomNavigation, null, fabController);
        }
    }

    /**
     * Only hiding is recorded; this class never clears the flag.
     */
    @Override
    public final void onNavigationVisibilityChanged(boolean visible, boolean onlyNav) {
        if (!visible)
            navigationHidden = true;
    }

    @Override
    public final boolean isNavigationHidden() {
        return navigationHidden;
    }

    @Override
    protected final DirFragmentFactory createFragmentFactory() {
        return new OfficeDirFragmentFactory();
    }

    /**
     * Handles several location kinds before base navigation. The cloud root selects the cloud tab,
     * whose listener navigates. A file view action opens the folder picker. offer_app URIs offer
     * the app whose code is the authority. A non-empty action with any type opens externally and
     * finishes. Chats first sets the documents folder.
     */
    @Override
    public final void openLocation(Uri data, Uri selection, Bundle xargs) {
        if (IListEntry.CLOUD_URI.equals(data) && CollaborationSettings.isEnabled()) {
            bottomNavigation.setCurrentItem(0);
            return;
        }
        String xAction = null;
        String xType = null;
        if (xargs != null) {
            xAction = xargs.getString("xargs-action");
            xType = xargs.getString("xargs-type");
            boolean clearBackStack = xargs.getBoolean("clearBackStack");
            if (clearBackStack) {
                // clearBackStack drops the drive container and its stack, so the location opens
                // fresh.
                removeDriveFragment();
            }
        }
        if (Intent.ACTION_VIEW.equals(xAction)
                && "vnd.android.cursor.item/file".equals(xType)) {
            Activity activity = this;
            HomeBrowserActivity.startFileSaver(data, FileSaverMode.BrowseFolder, null, activity, 4329);
            return;
        } else if (Intent.ACTION_VIEW.equals(xAction)
                && "vnd.android.cursor.item/file".equals(xType)) {
            Activity activity = this;
            int requestCode = 4329;

            HomeBrowserActivity.startFileSaver(data, FileSaverMode.BrowseFolder, null, activity, requestCode);
            return;
        } else if ("offer_app".equals(data.getScheme())) {
            String authority = data.getAuthority();

            try {
                // A non-numeric authority throws, and the error is ignored.
                BottomPickerOfficeActivity.offerApp(Integer.valueOf(authority).intValue(), this);
            } catch (Throwable ignored) {
            }
            return;
        } else if (!TextUtils.isEmpty(xAction)
                && "*/*".equals(xType)) {
            Intent intent = this.getIntent();
            String analyticsModule = intent.getStringExtra("flurry_analytics_module");
            openExternal(data, null, analyticsModule, null);
            // The activity only forwarded the file, so it closes.
            this.finish();
            return;
        } else if ("chats".equals(data.getScheme())) {
            Uri myDocuments = FileTypeUtils.getMyDocumentsUri();
            if (myDocuments != null)
                RootDirFragment.setMyDocumentsUri(myDocuments);
        }
        super.openLocation(data, selection, xargs);
    }

    /**
     * An archive passed in the launch intent is browsed in-app once the EULA is accepted, behind a
     * loading dialog.
     */
    @Override
    protected final void onEulaAccepted() {
        super.onEulaAccepted();
        final Intent intent = getIntent();

        if (intent != null) {
            final Uri fileUri = intent.getData();
            // Browse archive without filemanager
            if (fileUri != null && FileListEntry.isArchive(fileUri)) {
                showQueuedDialog(new LoadingDialog());
                showQueuedDialog(new ArchiveBrowseRequest(fileUri, FileSaverMode.BrowseArchive, this));
            }
        }
    }

    private Uri getCurrentDirUri() {
        if (currentDirFragment == null) {
            return null;
        }

        return currentDirFragment.getUri();
    }

    /**
     * Opens the bottom picker with the current folder. Request code 6 handles its create-folder
     * and offer results.
     */
    public void onFloatingActionButtonClick(View v) {
        Intent intent = new Intent(this, BottomPickerOfficeActivity.class);
        intent.putExtra("show_folder", currentDirFragment != null && currentDirFragment.canShowFolder());
        intent.putExtra("cwd", getCurrentDirUri());
        ActivityUtils.startForResult(this, intent, 6);
    }

    /**
     * Promo and premium dialogs are queued here only while resumed; otherwise onResume queues
     * them. The banner is initialized and reloaded once remote config has loaded.
     */
    @Override
    public void onLicenseChanged(boolean currentLicense, int prevLevel) {
        super.onLicenseChanged(currentLicense, prevLevel);
        if (resumed) {
            showPromoWhenLicensed();
            showPremiumDialogIfNeeded();
        }
        updatePremiumUi();

        RemoteConfig.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                if (AdLogicFactory.useAdBanner() && bannerAd != null) {
                    bannerAd.initIfNotInit();
                    bannerAd.reload();
                }
            }
        }, this);
    }

    /**
     * While the banner is in use, hiding is skipped; otherwise the base class hides its own ad.
     */
    @Override
    protected final void hideAdBanner() {
        RemoteConfig.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                if (AdLogicFactory.useAdBanner() && bannerAd != null)
                    return;
                HomeBrowserActivity.super.hideAdBanner();
            }
        }, this);
    }

    /**
     * The banner view is added to its container once, then initialized and resumed. Without a
     * banner, the base class shows its own ad.
     */
    @Override
    protected final void showAdBanner() {
        RemoteConfig.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                if (AdLogicFactory.useAdBanner() && bannerAd != null) {
                    if (!bannerAd.isBannerAttached()) {
                        FrameLayout adBannerContainer = (FrameLayout) findViewById(R.id.ad_banner_container);
                        if (adBannerContainer != null) {
                            adBannerContainer.addView((FrameLayout) bannerAd);
                        }
                    }
                    bannerAd.initIfNotInit();
                    bannerAd.resume(HomeBrowserActivity.this);
                    return;
                }
                HomeBrowserActivity.super.showAdBanner();
            }
        }, this);
    }

    /**
     * Passes the setting to the base class only when the banner is not in use.
     */
    @Override
    public final void setAdsEnabled(final boolean enabled) {
        RemoteConfig.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                if (!AdLogicFactory.useAdBanner())
                    HomeBrowserActivity.super.setAdsEnabled(enabled);
            }
        }, this);
    }

    /**
     * Only files whose extension the recents filter supports are recorded.
     */
    @Override
    public final void onFileOpened(String title, String path, String extension, long time, boolean shared) {
        if (!TextUtils.isEmpty(extension) && RecentsFilter.isSupported(extension)) {
            RecentFilesClient.addRecent(path, title, extension, time, shared);
        }
    }

    /**
     * Hides an export dialog still shown, removes the listener and receivers registered in
     * onCreate, and clears remote temp files on this thread.
     */
    @Override
    public void onDestroy() {
        if (pdfExportManager != null && pdfExportManager.isExporting()) {
            pdfExportManager.hideDialog();
        }
        LoginManager2.get(this).removeListener(accountListener);
        super.onDestroy();
        MessageCenterController.getInstance().setIsCheckWhatIsNewMessagesRunning(false);
        AppContext.unregisterLocalReceiver(syncReceiver);
        AppContext.unregisterLocalReceiver(bookmarksReceiver);
        deleteRemoteTempFiles();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    /**
     * Deletes the files in each remotetmp_ folder of every temp dir, except files the recovery
     * manager still lists, then tries to delete the folder. File.delete fails on a folder that is
     * not empty, so folders holding recovery files remain. Any error ends the cleanup silently.
     */
    public static void deleteRemoteTempFiles() {
        try {
            Collection<File> recoveryFiles = DocumentRecoveryManager.getFilePaths();
            for (File dir : FileUtils.getTempDirs()) {
                File[] tempDirs = dir.listFiles(new FilenameFilter() {
                    @Override
                    public final boolean accept(File file, String name) {
                        return name.startsWith("remotetmp_");
                    }
                });
                if (tempDirs != null) {
                    for (File tempDir : tempDirs) {
                        File[] files = tempDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (!recoveryFiles.contains(file)) {
                                    file.delete();
                                }
                            }
                        }
                        tempDir.delete();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Dispatches on the request code. Unknown codes go to the login manager and then to the base
     * class.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Bundle extras = null;
        switch (requestCode) {
            // Code 4929 tags the result with its analytics module and falls through to the shared
            // file-open handling of 4329.
            case 4929:
                if (data != null)
                    data.putExtra("flurry_analytics_module", "File commander");
            case 4329:
                handleActivityResultFile(resultCode, data);
                break;
            case 5954:
                // A declined EULA closes the activity.
                if (EulaSettings.isAccepted()) {
                    onEulaAccepted();
                } else {
                    finish();
                }
                break;
            case 6: { //offer app chooser
                // Bottom picker results: create a folder in the current folder, or offer one of
                // the listed apps.
                if (resultCode == BottomPickerOfficeActivity.RESULT_CREATE_FOLDER) {
                    currentDirFragment.createNewFolder();
                } else if (resultCode == BottomPickerOfficeActivity.RESULT_OFFER_SCANNER) {
                    BottomPickerOfficeActivity.offerApp(resultCode, this);
                } else if (resultCode == BottomPickerOfficeActivity.RESULT_OFFER_FILE_COMMANDER) {
                    BottomPickerOfficeActivity.offerApp(resultCode, this);
                } else if (resultCode == BottomPickerOfficeActivity.RESULT_OFFER_PDF) {
                    BottomPickerOfficeActivity.offerApp(resultCode, this);
                } else if (resultCode == BottomPickerOfficeActivity.RESULT_OFFER_FONTS) {
                    BottomPickerOfficeActivity.offerApp(resultCode, this);
                } else if (resultCode == BottomPickerOfficeActivity.RESULT_OFFER_DRIVE) {
                    BottomPickerOfficeActivity.offerApp(resultCode, this);
                }
            }
            break;
            case 7:
                if (resultCode == RESULT_OK && data != null) {
                    // A new export manager is made for each export. onPause, onResume and onStop
                    // keep its running state current.
                    pdfExportManager = PdfExportController.create(this);
                    pdfExportManager.exportFile(data);
                }
                break;
            case 9:
                if (resultCode == RESULT_OK && data != null) {
                    // Fill and sign: the file info is resolved on a background executor, then the
                    // pdf opens on the main thread.
                    pendingAnalyticsModule = "FILL_AND_SIGN";
                    new SimpleAsyncTask() {
                        @Override
                        protected Object runInBackground() {
                            return getOpenedFileInfo(data);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            OpenedFileInfo openedFileInfo = (OpenedFileInfo) result;
                            openFilledPdf(data, openedFileInfo);
                        }
                    }.executeOnExecutor(SystemUtils.BACKGROUND_EXECUTOR, new Void[0]);
                }
                break;
            case 10:
                // The scanned pdf opens, with the save folder attached when one is known.
                if (resultCode == RESULT_OK && data != null) {
                    if (saveAsUri != null) {
                        extras = new Bundle();
                        extras.putParcelable("save_as_path", saveAsUri);
                    }
                    openScannedPdf(getOpenedFileInfo(data), data.getData(), extras);
                }
                break;
            case 11:
            case 12:
                if (resultCode == RESULT_OK && data != null) {
                    // Code 11 converts to a text document, code 12 to a spreadsheet.
                    convertOpenedPdf(getOpenedFileInfo(data), data.getData(), requestCode == 11);
                }
                break;
            case 13:
                if (resultCode == RESULT_OK && data != null) {
                    // When both conversions are visible, the user chooses between opening,
                    // converting to a text document, or converting to a spreadsheet. Cancelling
                    // opens the pdf.
                    if (FeaturesCheck.isVisible(FeaturesCheck.SCAN_TO_EXCEL) && FeaturesCheck.isVisible(FeaturesCheck.SCAN_TO_WORD)) {
                        final OpenedFileInfo openedFileInfo = getOpenedFileInfo(data);
                        final Uri pdfUri = data.getData();
                        final String[] items = {getResources().getString(R.string.open_as_pdf), getResources().getString(R.string.convert_to_word), getResources().getString(R.string.convert_to_excel)};
                        ListView listView = new ListView(this);
                        listView.setDivider(null);
                        listView.setDividerHeight(0);
                        listView.setAdapter(new ArrayAdapter<>(this, R.layout.list_material_standart_layout, R.id.text, items));
                        AlertDialog.Builder b = new AlertDialog.Builder(this);
                        b.setCancelable(true);
                        b.setTitle(R.string.scan_completed_title);
                        b.setView(listView);
                        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                openScannedPdf(openedFileInfo, openedFileInfo.uri, null);
                            }
                        });
                        final AlertDialog aDialog = b.create();
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                                if (index == 0) {
                                    openScannedPdf(openedFileInfo, pdfUri, null);
                                } else if (index == 1) {
                                    if (canConvertScannedPdf(true))
                                        convertOpenedPdf(openedFileInfo, pdfUri, true);
                                } else if (index == 2) {
                                    if (canConvertScannedPdf(false))
                                        convertOpenedPdf(openedFileInfo, pdfUri, false);
                                }

                                // Any choice closes the dialog. A refused conversion closes it
                                // without opening anything.
                                aDialog.dismiss();
                            }
                        });
                        SystemUtils.showDialog(aDialog);
                    } else {
                        if (saveAsUri != null) {
                            extras = new Bundle();
                            extras.putParcelable("save_as_path", saveAsUri);
                        }
                        openScannedPdf(getOpenedFileInfo(data), data.getData(), extras);
                    }
                }
                break;
            default:
                LoginManager2.get(this).onActivityResult(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /** Sign-in and sign-out: the roots follow the account, and a sign-in from a root opens it. */
    private final ILogin.Listener accountListener = new ILogin.Listener() {
        @Override
        public void onLoggedIn(String operationId) {
            onAccountChanged();
            // Operation keys set by the tab login dialogs take the user to the tab they asked for
            // after signing in.
            if (bottomNavigation != null && "open_ms_cloud_on_login_key".equals(operationId))
                bottomNavigation.setCurrentItem(0);
            else if (bottomNavigation != null && "open_collaboration_chats_on_login_key".equals(operationId))
                bottomNavigation.setCurrentItem(2);
        }

        @Override
        public void onLoginCanceled() {
        }

        @Override
        public void onLoggedOut() {
            onAccountChanged();
        }

        @Override
        public void onAccountDataChanged(boolean accountNameChanged) {
        }

        @Override
        public void onAccountRefreshed() {
        }

        @Override
        public void onSyncAuthoritiesChanged(java.util.Set<String> syncAuthorityInfo) {
        }
    };

    /**
     * Only a pdf extension, in any case, is converted into the saveAsUri folder; any other file
     * shows a toast.
     */
    private void convertOpenedPdf(OpenedFileInfo openedFileInfo, Uri path, boolean convertToWord) {
        if (TextUtils.isEmpty(openedFileInfo.extension) || !openedFileInfo.extension.toLowerCase(Locale.ENGLISH).equals("pdf")) {
            Toast.makeText(this, AppContext.get().getString(R.string.file_cannot_be_processed_toast), Toast.LENGTH_LONG).show();
        } else {
            PdfConverter ch = new PdfConverter();
            ch.convert(this, path,
                    PdfConverter.MODE_FROM_PDF,
                    saveAsUri,
                    convertToWord ? "word_module" : "excel_module", 2);
        }
    }

    /**
     * Only pdf results open, with Scan as the module. The entry is resolved first when one is
     * known.
     */
    private void openScannedPdf(OpenedFileInfo openedFileInfo, Uri data, Bundle extras) {
        if (TextUtils.isEmpty(openedFileInfo.extension) || !openedFileInfo.extension.toLowerCase(Locale.ENGLISH).equals("pdf")) {
            Toast.makeText(this, AppContext.get().getString(R.string.file_cannot_be_processed_toast), Toast.LENGTH_LONG).show();
        } else {
            final String mimeType = openedFileInfo.mimeType;
            final String extension = openedFileInfo.extension;
            final String name = openedFileInfo.name;
            final IListEntry entry = openedFileInfo.entry;
            if (entry != null)
                entry.ensureResolved();
            openDocument(data, mimeType, extension, null, name, entry, this, pickerMode, launchTime, "Scan", extras);
        }
    }

    /**
     * Also needs a file entry; without one, or for a non-pdf, a toast is shown.
     */
    private void openFilledPdf(Intent intent, OpenedFileInfo openedFileInfo) {
        if (!TextUtils.isEmpty(openedFileInfo.extension) && openedFileInfo.extension.toLowerCase(Locale.ENGLISH).equals("pdf") && openedFileInfo.entry != null) {
            Uri uri = intent.getData();
            String mimeType = openedFileInfo.mimeType;
            String extension = openedFileInfo.extension;
            String name = openedFileInfo.name;
            openedFileInfo.entry.ensureResolved();
            openDocument(uri, mimeType, extension, null, name, openedFileInfo.entry, this, pickerMode, launchTime, "Fill", null);
            return;
        }
        Toast.makeText(this, AppContext.get().getString(R.string.file_cannot_be_processed_toast), Toast.LENGTH_LONG).show();
    }

    /**
     * When the feature check fails, a running export's dialog is shown and the conversion is
     * refused.
     */
    private boolean canConvertScannedPdf(boolean toWord) {
        if (BuildInfo.isFeatureDisabled("SupportConvertFromPdf")) {
            BuildInfo.showFeatureUnavailable(this);
            return false;
        }
        if (!FeaturesCheck.run(this, toWord ? FeaturesCheck.SCAN_TO_WORD : FeaturesCheck.SCAN_TO_EXCEL, false)) {
            if (pdfExportManager != null && pdfExportManager.isExporting()) {
                pdfExportManager.showDialog();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds three tabs in a fixed order, cloud (0), Home (1), Chats (2), which
     * selectTabForFragment, onCreate and the login keys rely on. With collaboration off, the bar
     * is hidden and left empty.
     */
    private void setupBottomNavigation() {
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        boolean isEnabled = CollaborationSettings.isEnabled();
        setBottomNavVisible(isEnabled);
        if (!isEnabled)
            return;

        AHBottomNavigation navigation = bottomNavigation;
        float activeTextSize = getResources().getDimensionPixelSize(R.dimen.bottom_nav_text_size_active);
        float inactiveTextSize = getResources().getDimensionPixelSize(R.dimen.bottom_nav_text_size_inactive);
        navigation.setTitleTextSize(activeTextSize, inactiveTextSize);
        AHBottomNavigationItem cloudItem = new AHBottomNavigationItem(getString(R.string.fenlerel_cloud_title_fc),
                SystemUtils.getDrawable((Context) this, R.drawable.ic_osdrive).mutate());
        AHBottomNavigationItem homeItem = new AHBottomNavigationItem(getString(R.string.home),
                SystemUtils.getDrawable((Context) this, R.drawable.ic_home).mutate());
        AHBottomNavigationItem chatsItem = new AHBottomNavigationItem(getString(R.string.chats_fragment_title),
                SystemUtils.getDrawable((Context) this, R.drawable.ic_chats).mutate());

        bottomNavigation.addItem(cloudItem);
        bottomNavigation.addItem(homeItem);
        bottomNavigation.addItem(chatsItem);

        int colorAttr = ThemeUtils.getResourceId(getTheme(), R.attr.colorPrimary);
        bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.white));
        bottomNavigation.setAccentColor(ContextCompat.getColor(this, colorAttr));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.black_50_percent));
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setForceTint(true);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // Starts with no tab selected.
        bottomNavigation.setCurrentItem(-1);

        bottomNavigation.setNotificationBackgroundColor(Color.parseColor("red"));

        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int currentItem, boolean wasSelected) {
                // Reselecting a tab after the first resume scrolls its list to the top instead of
                // navigating.
                if (wasSelected && !firstResume) {
                    BasicDirFragment fragment = (BasicDirFragment) getCurrentFragment();
                    fragment.scrollToTop();
                    return true;
                }

                if (currentItem == 0) {
                    final ILogin login = LoginManager2.get((Context) null);
                    if (!login.isLoggedIn()) {
                        // Not signed in: the login dialog carries a key that the account listener
                        // uses to open this tab after login. Dismissing it without signing in
                        // returns to Home.
                        InitialScreenDialog dialog = new InitialScreenDialog(login, "open_ms_cloud_on_login_key", 3);
                        dialog.dismissListener = createPremiumDialogListener(login);
                        showQueuedDialog(dialog);
                    } else {
                        String accountId = LoginManager2.get(AppContext.get()).getAccountId();
                        Uri openUri = CloudAccountUtils.getAccountUri(accountId);

                        String lastOpened = settingsPrefs.getString("lastOpenedDriveUri", null);
                        Uri lastOpenedUri = null;
                        if (lastOpened != null) {
                            lastOpenedUri = Uri.parse(lastOpened);
                        }
                        // The last drive folder is reopened only if it belongs to the signed-in
                        // account.
                        if (lastOpenedUri != null
                                && accountId.equals(CloudAccountUtils.getAccountId(lastOpenedUri))) {
                            openUri = lastOpenedUri;
                        }

                        // When no drive container exists yet, the shortcut flag is passed along
                        // with the navigation.
                        if (driveFragment == null) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("xargs-shortcut", true);
                            navigateTo(openUri, null, bundle);
                        } else {
                            navigateTo(openUri, null, null);
                        }
                    }
                    return true;
                } else if (currentItem == 1) {
                    navigateTo(IListEntry.HOME_URI, null, null);
                    return true;
                } else if (currentItem == 2) {

                    final ILogin login = LoginManager2.get((Context) null);
                    if (!login.isLoggedIn()) {
                        InitialScreenDialog dialog = new InitialScreenDialog(login, "open_collaboration_chats_on_login_key", 4);
                        dialog.dismissListener = createPremiumDialogListener(login);
                        showQueuedDialog(dialog);
                    } else {
                        navigateTo(IListEntry.CHATS_URI, null, null);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns to the Home tab when the dialog closes while the user is still signed out, so a tab
     * that needs an account does not stay selected.
     */
    public final LaunchDialog.DialogListener createPremiumDialogListener(final ILogin login) {
        return new LaunchDialog.DialogListener() {
            @Override
            public final void onDialogDismissed(LaunchDialog dialog, boolean signedIn) {
                if (!login.isLoggedIn()) {
                    bottomNavigation.setCurrentItem(1);
                }
            }
        };
    }

    /**
     * Does nothing while a request pair is in flight. It loads when forced or when the last
     * attempt had no error. The runnable is removed and reposted, so calls within 100 ms of each
     * other start one request.
     */
    private void loadNativeAdIfNeeded(boolean force) {
        if (!combinedAdListener.requestFinished) {
            return;
        }
        if (force || combinedAdListener.errorCode == -1) {
            RemoteConfig.runWhenLoaded(new Runnable() {
                @Override
                public void run() {
                    AppContext.handler.removeCallbacks(loadAdRunnable);
                    AppContext.handler.postDelayed(loadAdRunnable, 100L);
                }
            }, this);
        }
    }

    /**
     * Shown in place of a native ad. When the chosen no-fill content matches an enabled fallback,
     * the filler layout and click are used; anything else gets the remove-ads layout with the
     * product name.
     */
    @Override
    public final View createFallbackAdView() {
        View view;
        if (selectedAdContent.equalsIgnoreCase(" ") && MonetizationUtils.isFallbackEnabled(" ")) {
            view = getLayoutInflater().inflate(R.layout.native_ad_recent_files_windows_failback, null, false);
            String title = getString(R.string.windows_os_ad_banner_native_bold_title);
            String content = getString(com.fenlerel.office.common.R.string.windows_os_ad_banner_native_content);
            ((TextView) view.findViewById(R.id.title_message)).setText(title);
            ((TextView) view.findViewById(R.id.subtitle_message)).setText(content);
            view.setOnClickListener(adFillerClick);
        } else {
            view = getLayoutInflater().inflate(R.layout.native_ad_recent_files_failback, null, false);
            view.findViewById(R.id.fallbackBackground)
                    .setBackground(VectorDrawableCompat.create(getResources(),
                            R.drawable.native_ad_recent_files_failback_bg, null).mutate());
            ((TextView) view.findViewById(R.id.ad_failback_product_name))
                    .setText(getString(R.string.enjoy_product_without_ads, getString(R.string.app_name)));
            view.setOnClickListener(removeAdsClick);
        }
        return view;
    }

    /**
     * Splits the remote value on '|' and adds each trimmed part; for example, "RemoveAds | Other"
     * gives [RemoveAds, Other]. An empty value gives an empty list, which loadAdRunnable turns
     * into RemoveAds. A parse error is reported and keeps the parts added so far.
     */
    private List<String> getNoFillContentList() {
        if (noFillItems == null) {
            List<String> list = new ArrayList<>();
            String config = RemoteConfig.getString("FBNativeNoFillContent", "RemoveAds");
            if (!TextUtils.isEmpty(config)) {
                try {
                    String[] parts = config.split("\\|");
                    for (String part : parts) {
                        String item = part.trim();
                        if (" ".equalsIgnoreCase(item)) {
                            list.add(item);
                        } else if (!" ".equalsIgnoreCase(item)) {
                            list.add(item);
                        } else {
                            list.add("RemoveAds");
                        }
                    }
                } catch (Throwable e) {
                    UiUtils.reportError(e);
                }
            }
            noFillItems = list;
        }
        return noFillItems;
    }

    /**
     * Refreshes the placement, and loads only when the placement is valid and the network is
     * available.
     */
    @Override
    public final void reloadNativeAd(boolean force) {
        AppLogger.log(4, "INativeAdHolder", "reloadNativeAd");
        adPlacement = AdLogicFactory.getNativeAdPlacement(AdLogicFactory.NativeAdsType.RECENT_FILES_OS);
        if (hasNativeAd(false) && SystemUtils.isNetworkAvailable()) {
            AppLogger.log(4, "INativeAdHolder", "AdMobId : " + adPlacement.getAdId());
            loadNativeAdIfNeeded(force);
        }
    }

    @Override
    public final LocalSearchEditText getSearchEditText() {
        return searchEditText;
    }

    /**
     * Archives are browsed in-app only after the EULA is accepted; otherwise the EULA screen opens
     * and the intent is dropped. A templates URI with no root yet opens Home first, so templates
     * stack over it.
     */
    @Override
    protected final void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        if (FileListEntry.isArchive(uri)) {
            if (!EulaSettings.isAccepted()) {
                showEula();
                return;
            }

            showQueuedDialog(new LoadingDialog());
            showQueuedDialog(new ArchiveBrowseRequest(uri, FileSaverMode.BrowseArchive, this));
            return;
        } else {
            if (intent.getData() != null && "templates".equals(intent.getData().getScheme()) && homeFragment == null && driveFragment == null && chatsFragment == null) {
                FragmentNavigator.open(this, IListEntry.HOME_URI, null, null);
            }
        }
        super.handleIntent(intent);
    }

    /**
     * Reuses the cached roots where possible. New chats and Home fragments built by the base class
     * are cached for later.
     */
    @Override
    protected final Fragment createFragment(Uri rootDir, Uri currentDir, String fileName) {
        Fragment fragment;
        // The drive container is created lazily, on the first account location or search of an
        // account (both are shown in it).
        if (("account".equals(rootDir.getScheme()) || isAccountSearch(rootDir)) && driveFragment == null) {
            driveFragment = new DriveFragmentsContainer();
        }
        if ("chats".equals(rootDir.getScheme()) && chatsFragment != null)
            fragment = chatsFragment;
        else if ("account".equals(rootDir.getScheme()) && (!driveFragment.isVisible() && driveBackStack == null && !FileEntryFactory.isNestedAccountUri(rootDir))) {
            // The container itself is returned only for a top-level account URI while it is hidden
            // and there is no drive back stack. Otherwise the base class builds the folder
            // fragment to push into it.
            fragment = driveFragment;
        } else if ("os_home".equals(rootDir.getScheme()) && homeFragment != null) {
            fragment = homeFragment;
        } else {
            fragment = super.createFragment(rootDir, currentDir, fileName);
        }
        if ("chats".equals(rootDir.getScheme()) && chatsFragment == null)
            chatsFragment = fragment;
        else if ("os_home".equals(rootDir.getScheme()) && homeFragment == null)
            homeFragment = fragment;
        return fragment;
    }

    /** A search in an account goes to the drive container; a search in a device folder is stacked over the folder. */
    private static boolean isAccountSearch(Uri uri) {
        return "deepsearch".equals(uri.getScheme()) && FileEntryFactory.isAccountUri(FileEntryFactory.getSearchBaseUri(uri));
    }

    /**
     * Drops the container and the drive back stack together, so the next account location builds a
     * fresh one.
     */
    private void removeDriveFragment() {
        if (driveFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(driveFragment);
            transaction.commit();
            driveFragment = null;
            driveBackStack = null;
        }
    }

    /**
     * Visible roots win in the order Home, Chats, drive; otherwise the base class decides. A drive
     * container is unwrapped to its current child, so callers get the folder actually shown.
     */
    @Override
    public final Fragment getCurrentFragment() {
        Fragment fragment;
        if (homeFragment != null && homeFragment.isVisible())
            fragment = homeFragment;
        else if (chatsFragment != null && chatsFragment.isVisible())
            fragment = chatsFragment;
        else if (isDriveFragmentVisible())
            fragment = driveFragment;
        else
            fragment = super.getCurrentFragment();
        if (fragment instanceof DriveFragmentsContainer) {
            return ((DriveFragmentsContainer) fragment).getCurrentFragment();
        }
        return fragment;
    }

    /**
     * Rebuilds navigation when signed out, or when the drive shows a different account from the
     * signed-in one. The back stack is popped, all roots removed, Home reopened, and the previous
     * location reopened over it unless it was a root. Nothing happens without a drive or chats
     * root.
     */
    @Override
    protected final void resetFragmentsIfNeeded() {
        if (driveFragment == null && chatsFragment == null) {
            return;
        }
        boolean loggedIn = LoginManager2.get((Context) null).isLoggedIn();
        boolean cloudInvalid = loggedIn && (driveFragment != null && driveFragment.getCurrentFragment() != null && !TextUtils.equals(driveFragment.accountId, LoginManager2.get((Context) null).getAccountId()));
        if (cloudInvalid || !loggedIn) {
            Uri currUri = getCurrentLocation();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            removeDriveFragment();
            if (chatsFragment != null) {
                transaction.remove(chatsFragment);
                chatsFragment = null;
            }
            if (homeFragment != null) {
                transaction.remove(homeFragment);
                homeFragment = null;
            }
            lastFragment = null;
            FragmentNavigator.open(this, IListEntry.HOME_URI, null, null);
            if (currUri != null && !"os_home".equals(currUri.getScheme()) && !"account".equals(currUri.getScheme()) && !"chats".equals(currUri.getScheme()))
                FragmentNavigator.open(this, currUri, null, null);
            // commitAllowingStateLoss lets this commit even after instance state was saved; the
            // change is then not part of that saved state.
            transaction.commitAllowingStateLoss();
        }

    }

    /**
     * True only while the drive container exists and is visible.
     */
    private boolean isDriveFragmentVisible() {
        return driveFragment != null && driveFragment.isVisible();
    }

    /**
     * Roots are recognized by the tags that pushFragment and pushToDriveContainer give them.
     */
    @Override
    public final boolean isRootFragment(Fragment fragment) {
        if (fragment == null)
            return false;
        String tag = fragment.getTag();
        return "drive_fragment_tag".equals(tag)
                || "home_fragment_tag".equals(tag)
                || "chats_fragment_tag".equals(tag);
    }

    /**
     * The fragment goes to one of three places. Drive containers, account URIs, account searches,
     * and zip or rar folders go into the drive container. Chats and Home are shown as cached roots
     * with the others hidden. Other folders are stacked by the base class.
     */
    @Override
    protected final void pushFragment(Fragment fragment, FileBrowserActivity.PushMode mode) {
        Uri uri = fragment instanceof BasicDirFragment ? ((BasicDirFragment) fragment).getUri() : null;
        // Every pushed fragment that has arguments, except Chats, gets the default enabled-file
        // filter.
        if (!IListEntry.CHATS_URI.equals(uri) && fragment.getArguments() != null) {
            fragment.getArguments().putParcelable("fileEnableFilter", FilterUnion.DEFAULT);
        }
        // A root (Home, Chats, the drive) shown from a folder stacked over Home closes that folder first.
        boolean toDrive = fragment instanceof DriveFragmentsContainer || (uri != null && !isDriveFragmentVisible()
                && ("account".equals(uri.getScheme()) || isAccountSearch(uri)));
        if ((toDrive || (uri != null && ("chats".equals(uri.getScheme()) || "os_home".equals(uri.getScheme()))))
                && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // the pop reports Home as the location: the one navigated to stays expected
            Uri expected = expectedUri;
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            expectedUri = expected;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment instanceof DriveFragmentsContainer) {
            pushToDriveContainer(fragment, transaction, mode);
        } else {
            Uri fragmentUri = ((BasicDirFragment) fragment).getUri();
            if ("chats".equals(fragmentUri.getScheme())) {
                if (homeFragment != null && homeFragment.isAdded()) {
                    transaction.hide(homeFragment);
                }
                if (driveFragment != null && driveFragment.isAdded()) {
                    transaction.hide(driveFragment);
                }
                if (fragment.isAdded()) {
                    transaction.show(fragment);
                } else {
                    transaction.add(R.id.content_container, fragment, "chats_fragment_tag");
                }
                transaction.commit();
            } else if (!"account".equals(fragmentUri.getScheme()) && !isAccountSearch(fragmentUri)
                    && !(fragment instanceof ZipDirFragment) && !(fragment instanceof RarDirFragment)) {
                if ("os_home".equals(fragmentUri.getScheme())) {
                    if (driveFragment != null && driveFragment.isAdded()) {
                        transaction.hide(driveFragment);
                    }
                    if (chatsFragment != null && chatsFragment.isAdded()) {
                        transaction.hide(chatsFragment);
                    }
                    if (fragment.isAdded()) {
                        transaction.show(fragment);
                    } else {
                        transaction.add(R.id.content_container, fragment, "home_fragment_tag");
                    }
                    transaction.commitAllowingStateLoss();
                } else {
                    super.pushFragment(fragment, FileBrowserActivity.PushMode.AddToStack);
                }
            } else {
                pushToDriveContainer(fragment, transaction, mode);
            }
        }
        // A failed ad is retried on each navigation.
        if (adFailed) {
            reloadNativeAd(true);
        }
    }

    /**
     * Shows the drive container with the other roots hidden, adding it on first use with the
     * fragment as its first child, not stacked. If it was already added, the fragment is then
     * pushed on its child stack, unless it is already on top, is the container itself, or there is
     * no drive back stack. When the container was already visible, the fragment is pushed
     * directly.
     */
    private void pushToDriveContainer(Fragment fragment, FragmentTransaction transaction, FileBrowserActivity.PushMode mode) {
        if (!isDriveFragmentVisible()) {
            boolean added = driveFragment.isAdded();
            if (homeFragment != null && homeFragment.isAdded()) {
                transaction.hide(homeFragment);
            }
            if (chatsFragment != null && chatsFragment.isAdded()) {
                transaction.hide(chatsFragment);
            }
            if (driveFragment.isAdded()) {
                if (!driveFragment.isVisible()) {
                    transaction.show(driveFragment);
                }
            } else {
                transaction.add(R.id.content_container, driveFragment, "drive_fragment_tag");
                driveBackStack = driveFragment.push(fragment, false, mode, driveBackStack);
            }
            // The drive shown again opens the location asked for, unless it is already on top (its title comes back).
            final Fragment top = driveFragment.getCurrentFragment();
            boolean onTop = top instanceof BasicDirFragment && fragment instanceof BasicDirFragment
                    && ((BasicDirFragment) top).getUri().equals(((BasicDirFragment) fragment).getUri());
            if (added && onTop && top instanceof DirFragment) {
                transaction.runOnCommit(new Runnable() {
                    @Override
                    public void run() {
                        ((DirFragment) top).refreshTitle();
                    }
                });
            }
            transaction.commit();
            // A newly added container already holds the fragment, so nothing more is pushed.
            if (!added || driveBackStack == null || fragment == driveFragment || onTop)
                return;
        }
        driveBackStack = driveFragment.push(fragment, true, mode, driveBackStack);
    }

    @Override
    protected final void startEditor(Intent intent, String analyticsModule) {
        FileBrowserActivity.startIntent(intent, this, true);
    }

    @Override
    protected final DrawerAdapter createDrawerAdapter() {
        return new OfficeDrawerAdapter(this, new DrawerItemsProvider());
    }

    @Override
    public final boolean isHomeScreen() {
        return true;
    }

    @Override
    public final boolean supportsSearch() {
        return true;
    }

    @Override
    public final void onError(Throwable error) {
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    /**
     * Ignores reports for a location other than the one being navigated to, except before the
     * first resume ends.
     */
    @Override
    public final void onLocationChanged(List<LocationInfo> locationInfos, Fragment fragment) {
        boolean isSingleDir = fragment instanceof BasicDirFragment;
        Uri pathUri = null;
        if (isSingleDir) {
            pathUri = ((BasicDirFragment) fragment).getUri();
        }
        if (expectedUri != null && !expectedUri.equals(pathUri) && !firstResume) {
            return;
        }

        updateBottomNavVisibility(CollaborationSettings.isEnabled());
        updateLayout();
        if (UiUtils.assertTrue((locationInfos != null))
                && UiUtils.assertTrue(locationInfos.size() > 0)) {
            if (pathUri != null) {
                boolean isRemoteDir = CollaborationSettings.isEnabled() && FileEntryFactory.isAccountUri(pathUri);
                // Remembers root and account locations so onCreate and the cloud tab can restore
                // them, and selects the matching tab.
                if (isRemoteDir || IListEntry.HOME_URI.equals(pathUri) || IListEntry.CHATS_URI.equals(pathUri)) {
                    settingsPrefs.putString("lastOpenedPath", pathUri.toString());
                    if (isRemoteDir)
                        settingsPrefs.putString("lastOpenedDriveUri", pathUri.toString());
                    selectTabForFragment(fragment);
                }
                // Paths inside the documents folder get breadcrumbs rooted at My documents,
                // compared case-insensitively with the canonical folder path. For example, folder
                // /a/Docs and path /a/Docs/Work/Drafts give the crumbs My documents, Work and
                // Drafts, each crumb URI extending the previous one by one segment.
                Uri myDocuments = FileTypeUtils.getMyDocumentsFolder();
                if (myDocuments != null && "file".equals(myDocuments.getScheme())) {
                    String myDocsPathStr = myDocuments.getPath();
                    try {
                        myDocsPathStr = new File(myDocsPathStr).getCanonicalPath();
                    } catch (Exception ignored) {
                    }

                    if (!TextUtils.isEmpty(myDocsPathStr)) {
                        String pathStr = pathUri.getPath();

                        final String pathStrLowerCase = pathStr.toLowerCase();
                        final String myDocsLowerCase = myDocsPathStr.toLowerCase();
                        if (pathStrLowerCase.equals(myDocsLowerCase) || pathStrLowerCase.startsWith(myDocsLowerCase + File.separator)) {
                            Uri myDocumentsEmulated = Uri.parse("mydocuments://");
                            Uri.Builder myDocsCustomUri = myDocumentsEmulated.buildUpon();
                            // The remainder names the folders as they are written. The empty
                            // segment left by the leading separator is skipped below.
                            pathStr = pathStr.substring(myDocsPathStr.length());
                            List<LocationInfo> myDocsLocationInfos = new ArrayList<>();
                            myDocsLocationInfos.add(new LocationInfo(getString(R.string.my_documents), myDocumentsEmulated));
                            if (pathStr.length() > 0) {
                                String[] split = pathStr.split(File.separator);
                                for (String component : split) {
                                    if (component != null && component.length() > 0) {
                                        myDocsCustomUri.appendEncodedPath((component));
                                        myDocsLocationInfos.add(new LocationInfo(component, myDocsCustomUri.build()));
                                    }
                                }
                            }
                            locationInfos = myDocsLocationInfos;
                        }
                    }
                }
            }
        }

        if (isSingleDir) {
            BasicDirFragment dirFragment = (BasicDirFragment) fragment;

            boolean shouldShowFab = false;

            // The FAB shows only for folders that support it and are not hosted directly by a
            // root.
            if (!isRootFragment(dirFragment.getOwnerFragment())) {
                if (dirFragment.isFabSupported())
                    shouldShowFab = true;
            }

            setFabVisible(shouldShowFab);
        } else {
            setFabVisible(false);
        }
        if (isSingleDir) {
            BasicDirFragment dirFragment = (BasicDirFragment) fragment;
            setAdsEnabled(dirFragment.shouldShowAds());
        }
        // Recorded after the FAB and ads decisions; the base class then updates breadcrumbs and
        // the title.
        currentDirFragment = fragment instanceof DirFragment ? (DirFragment) fragment : null;

        super.onLocationChanged(locationInfos, fragment);
    }

    @Override
    protected final void updateTitle(List<LocationInfo> params) {
        UiUtils.assertTrue((params != null));
        UiUtils.assertTrue((params.size() > 0));

        // Only account and deep search lists, or a Chats list of exactly two entries, keep
        // breadcrumbs. Every other list clears them and shows the title of the folder shown.
        boolean isCloud = FileEntryFactory.isAccountUri(params.get(0).uri)
                || "deepsearch".equals(params.get(0).uri.getScheme());
        boolean cloudDir = "chats".equals(params.get(0).uri.getScheme())
                && params.size() == 2;

        // For example, [Home, Docs] clears the breadcrumbs and shows Docs as the title. An account
        // list ending in a folder keeps breadcrumbs under the cloud title.
        if (!((isCloud && !isDeepSearchList(params)) || cloudDir)) {
            breadCrumbs.clear();

            setTitle(params.get(params.size() - 1).title);

            return;
        }

        // Chats keeps its own title.
        if (!cloudDir)
            setTitle(getString(R.string.fenlerel_cloud_title_fc));

        super.updateTitle(params);

        Fragment f = getCurrentFragment();
        // Folders refresh their own title after the base class has set the breadcrumbs.
        if (f instanceof DirFragment)
            ((DirFragment) f).refreshTitle();

    }

    /**
     * Checks only the last entry of the list.
     */
    private static boolean isDeepSearchList(List<LocationInfo> locationInfos) {
        return "deepsearch".equals(locationInfos.get(locationInfos.size() - 1).uri.getScheme());
    }

    @Override
    public final void startGoPremium(String location) {
        GoPremium.start(this);
    }

    /**
     * Single top reuses a running instance, which then gets the URI as a new intent.
     */
    public static Intent createBrowseIntent(Uri uri, Component opener) {

        Intent intentFilesActivity = new Intent(AppContext.get(), HomeBrowserActivity.class);

        intentFilesActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intentFilesActivity.setAction("com.dalnevia.libfilemng.FileBrowserActivity.BROWSE");
        if (opener != null)
            intentFilesActivity.putExtra("opened_from_component", opener);
        intentFilesActivity.setData(uri);
        return intentFilesActivity;
    }

    /**
     * Opens with the module stored by the fill-and-sign result, then clears it so later opens are
     * not tagged.
     */
    @Override
    protected final void openPendingIntent(Intent intent) {
        openIntent(intent, pendingAnalyticsModule);
        pendingAnalyticsModule = "";
    }

    /**
     * Prefers a file entry for the result URI. Without one, the name and MIME type come from the
     * intent; a missing name is built from the untitled name plus the extension MimeTypes gives
     * for the type, and stays null when that extension is empty.
     */
    public static OpenedFileInfo getOpenedFileInfo(Intent data) {
        String fileName;
        String extension;
        String mimeType;
        IListEntry entry = FileEntryFactory.createEntry(FileEntryFactory.resolveUri(data.getData(), true), (String) null);
        if (entry == null) {
            fileName = FileEntryFactory.getFileName(data);
            mimeType = FileEntryFactory.getMimeType(data);

            if (fileName == null) {
                extension = MimeTypes.getExtension(mimeType);
                if (extension.length() > 0)
                    fileName = AppContext.get().getString(R.string.untitled_file_name) + "." + extension;
            } else {
                extension = FileUtils.getExtension(fileName);
            }
        } else {
            extension = entry.getExtension();
            fileName = entry.getName();
            mimeType = entry.getMimeType();
        }
        return new OpenedFileInfo(data.getData(), fileName, extension, mimeType, entry);
    }

    @Override
    protected final void addFilterExtras(Intent intent) {
        putFileFilterExtras(intent, getIntent());
    }

    /**
     * Tells the picker whether a documents folder exists and where it is. The parent's enabled
     * filter is widened with browsable archives, or the default union is used when the parent has
     * none. No filter is added without a parent intent or when the build skips filters.
     */
    public static void putFileFilterExtras(Intent intent, Intent parentIntent) {
        intent.putExtra("includeMyDocuments", FileTypeUtils.getMyDocumentsFolder() != null);
        Uri myDocuments = FileTypeUtils.getMyDocumentsUri();
        if (myDocuments != null)
            intent.putExtra("myDocumentsUri", myDocuments);
        if (parentIntent != null) {
            FileExtFilter parentFilterEnabled = (FileExtFilter) parentIntent.getParcelableExtra("filter_enabled");
            FilterUnion enabledFilter = parentFilterEnabled == null ? FilterUnion.DEFAULT : new FilterUnion(parentFilterEnabled, new BrowsableArchiveFilesFilter());
            if (!VersionCompatibilityUtils.skipsFileFilters())
                intent.putExtra("filter_enabled", (Parcelable) enabledFilter);
        }
    }

    /**
     * Looks up the fragment in the content container directly; a lightweight list refreshes
     * itself, and anything else goes to the base class.
     */
    @Override
    public final void refreshCurrentFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (current instanceof LightweightFilesFragment) {
            FragmentRefresher.run(((LightweightFilesFragment) current).refreshRunnable);
            return;
        }
        super.refreshCurrentFragment();
    }

    /**
     * Shows the fallback dialog with the intent and request code to retry with.
     */
    private static void showBrowseWithFcDialog(Activity activity, Intent fcIntent, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("BrowseWithFcDialogIntent", fcIntent);
        bundle.putInt("BrowseWithFcDialogRequestCode", requestCode);
        BrowseWithFcDialog dialog = new BrowseWithFcDialog();
        dialog.setArguments(bundle);
        dialog.show((AppCompatActivity) activity);
    }

    /**
     * The picked file comes back as request code 4329 and is opened by handleActivityResultFile.
     */
    public static void browseFiles(Activity activity) {
        startFileCommander(null, 4329, activity);
    }

    @Override
    public final void openFileBrowser() {
        browseFiles(this);
    }

    /**
     * Picks a file with the given extras, the parent's filters and the activity's last browsed
     * folder; the result comes back as request code 4329.
     */
    public static void openFileSaverForActivity(Activity activity, Bundle fileSaverExtras) {
        Intent intent = new Intent(activity, FileSaverOffice.class);
        intent.putExtras(fileSaverExtras);
        putFileFilterExtras(intent, activity.getIntent());
        intent.putExtra("background_by_ext", true);
        intent.putExtra("mode", FileSaverMode.PickFile);
        if (activity instanceof UriHolder) {
            Uri path = getActivityUri((UriHolder) activity);
            if (path != null)
                intent.putExtra("path", path);
        }
        startFileCommander(intent, 4329, activity);
    }

    /**
     * Uses the external file manager when the user chose to always use it. Otherwise a null intent
     * opens the built-in picker, and any other intent is started for the request code.
     */
    private static void startFileCommander(Intent intent, int requestCode, Activity activity) {
        PreferenceFactory prefs = PreferenceFactory.get("browse_with_fc");
        String fcPkg = SystemUtils.getFileCommanderPackage(AppGlobals.getContext());
        if (SystemUtils.getVersionCode() > prefs.getInt("lastVersionCode", 0)) {
        }
        boolean installedAlwaysUseFC = prefs.getBoolean("alwaysUseFileCommander", false);
        int useNotNowPressed = prefs.getInt("useNotNowPressed", 0);
        if (installedAlwaysUseFC) {
            startFileCommanderWithPrefs(fcPkg, intent, requestCode, prefs, activity);
            return;
        }
        if (useNotNowPressed < 3) {
            if (fcPkg == null) {
                if (PreferenceFactory.get("filebrowser_settings").getBoolean("EnableFCSyncInOS", true)) {
                    boolean inAppPurchaseEnabled = MonetizationUtils.isInAppPurchaseEnabled();
                    if (!TextUtils.isEmpty(MonetizationUtils.appendCampaign(ProductConfig.getFileCommanderUrl(), MonetizationUtils.getCampaign(4)))
                            && !inAppPurchaseEnabled) {
                    }
                }
            } else if (ProductConfig.showsOsAdvertise() && PremiumManager.get().canShowAds()) {
            }
        }
        if (intent == null) {
            startFileBrowserPicker(intent, activity, requestCode);
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the built-in picker in its default mode, with no start folder given.
     */
    private static void startFileBrowserPicker(Intent intent, Activity activity, int requestCode) {
        startFileSaver(null, null, intent, activity, requestCode);
    }

    /**
     * Builds the built-in picker intent. Filters come from the activity's intent plus any enabled
     * filter and title in filterData, the start folder from data or the activity's last browsed
     * folder, and the mode defaults to PickFile. A browser activity is told that the picker
     * started.
     */
    public static void startFileSaver(Uri data, FileSaverMode mode, Intent filterData, Activity activity, int requestCode) {
        Intent faChooserIntent = new Intent(activity, FileSaverOffice.class);
        faChooserIntent.putExtra("background_by_ext", true);
        putFileFilterExtras(faChooserIntent, activity.getIntent());
        if (filterData != null) {
            FileExtFilter enabledFilter = (FileExtFilter) filterData.getParcelableExtra("filter_enabled");
            if ((enabledFilter != null) && !VersionCompatibilityUtils.skipsFileFilters())
                faChooserIntent.putExtra("filter_enabled", (Parcelable) enabledFilter);
            String faActivityTile = filterData.getStringExtra("title");
            if (faActivityTile != null)
                faChooserIntent.putExtra("title", faActivityTile);
        }
        if (data == null) {
            data = getActivityUri(activity instanceof UriHolder ? (UriHolder) activity : null);
        }
        if (data != null) {
            faChooserIntent.putExtra("path", data);
        }
        faChooserIntent.putExtra("mode", (mode != null) ? mode : FileSaverMode.PickFile);
        activity.startActivityForResult(faChooserIntent, requestCode);

        if (activity instanceof FileBrowserActivity) {
            ((FileBrowserActivity) activity).onPickerStarted();
        }
    }

    /**
     * Selects the tab without firing the tab listener, so no navigation happens. Other URIs leave
     * the selected tab unchanged.
     */
    private void selectTabForFragment(Fragment fragment) {
        if (!UiUtils.assertTrue((fragment instanceof BasicDirFragment)))
            return;

        Uri uri = ((BasicDirFragment) fragment).getUri();
        if (IListEntry.HOME_URI.equals(uri)) {
            bottomNavigation.setCurrentItem(1, false);
        } else if (IListEntry.CHATS_URI.equals(uri)) {
            bottomNavigation.setCurrentItem(2, false);
        } else if (FileEntryFactory.isAccountUri(uri)) {
            bottomNavigation.setCurrentItem(0, false);
        }
    }

    /**
     * Without the external package, its install page is opened; an empty URL only trips the
     * assert. With the package, its browser is started for a GET_CONTENT result.
     */
    public static void startFileCommanderWithPrefs(String fcPkg, Intent intent, int requestCode, PreferenceFactory prefs, Activity activity) {
        if (fcPkg == null) {
            try {
                String url = ProductConfig.getFileCommanderUrl();

                if (UiUtils.assertTrue(!TextUtils.isEmpty(url))) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                }
            } catch (Exception e) {
                Log.e("FileBrowser", "can't find way to install FileCommander");
            }
        } else {
            Intent fcIntent = new Intent("android.intent.action.GET_CONTENT");
            fcIntent.setClassName(fcPkg, "com.fenlerel.files.FileBrowser");
            // The start folder is sent only once: the flag is cleared after sending and set again
            // if the start fails.
            if (prefs.getBoolean("sendInitialDirectoryInfo", true)) {
                SharedPreferences chooserPrefs = AppContext.get().getSharedPreferences("PREFS_DIRECTORY_CHOOSER_APPS_OPENED_LOCATIONS", Context.MODE_PRIVATE);
                String pkgName = activity.getPackageName();
                Uri path = null;
                // The start folder is the last location saved for this package, or the root when
                // none is saved.
                if (chooserPrefs.contains(pkgName)) {
                    String pathString = chooserPrefs.getString(pkgName, null);
                    if (UiUtils.assertTrue(pathString != null)) {
                        path = Uri.parse(pathString);
                    }
                }
                if (path == null) {
                    path = IListEntry.ROOT_URI;
                }
                fcIntent.putExtra("path", path);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("sendInitialDirectoryInfo", false).apply();
            }
            // Allowed and visible extensions are passed as arrays; empty sets are left out.
            if (intent != null) {
                FileExtFilter allowedExtsFilter = (FileExtFilter) intent.getParcelableExtra("filter_enabled");
                if (allowedExtsFilter != null) {
                    Set<String> extensions = allowedExtsFilter.getExtensions();
                    if ((extensions != null) && (extensions.size() != 0)) {
                        fcIntent.putExtra("com.fenlerel.filemanager.allowed.extensions", extensions.toArray(new String[extensions.size()]));
                    }
                }
                FileExtFilter visibleExtsFilter = (FileExtFilter) intent.getParcelableExtra("filter_visibility");
                if (visibleExtsFilter != null) {
                    Set<String> visibleExts = visibleExtsFilter.getExtensions();
                    if ((visibleExts != null) && (visibleExts.size() != 0)) {
                        fcIntent.putExtra("visible.extensions", visibleExts.toArray(new String[visibleExts.size()]));
                    }
                }
            }
            try {
                // A null intent still uses request code 4329, so the file-open handler gets the
                // result.
                if (intent != null) {
                    activity.startActivityForResult(fcIntent, requestCode);
                } else {
                    activity.startActivityForResult(fcIntent, 4329);
                }
            } catch (Exception e) {
                Log.e("FileBrowser", "Error starting File Commander: " + e);
                // On failure, a dialog offers to retry with the original intent.
                showBrowseWithFcDialog(activity, intent, requestCode);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("sendInitialDirectoryInfo", true).apply();
            }
        }
    }

    /**
     * Counts declines in useNotNowPressed and records the current version code, then opens the
     * built-in picker for a null intent or starts the given intent.
     */
    public static void startFileCommanderFallback(Intent intent, int requestCode, PreferenceFactory prefs, Activity activity) {
        int useNotNowPressed = prefs.getInt("useNotNowPressed", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("useNotNowPressed", useNotNowPressed + 1);
        int versionCode = SystemUtils.getVersionCode();
        prefsEditor.putInt("lastVersionCode", versionCode).apply();
        if (intent == null) {
            startFileBrowserPicker(intent, activity, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private static Uri getActivityUri(UriHolder referrer) {
        if (referrer == null) return null;
        return referrer.getLastBrowsedUri();
    }

    /**
     * Keeps the export manager informed whether the activity can show its UI.
     */
    private void setExportActivityRunning(boolean isRunning) {
        if (pdfExportManager != null)
            pdfExportManager.setActivityRunning(isRunning);
    }

    @Override
    public final void addDialogListener(DialogListener listener) {
        dialogListeners.add(listener);
    }

    @Override
    public final void removeDialogListener(DialogListener listener) {
        dialogListeners.remove(listener);
    }

    /**
     * Marks a resume-time browse as done, so onResume does not start another.
     */
    private boolean handleActivityResultFile(int resultCode, Intent resultData) {
        boolean result = handleOpenedFileResult(resultCode, resultData,
                this, pickerMode, launchTime);
        if (browseOnResume)
            browseStarted = true;
        return result;
    }

    /**
     * Only RESULT_OK with data opens anything. Name, extension and type from the extras are used
     * when all three are non-empty; otherwise they are resolved from the URI. A result with a file
     * entry records its parent as the last browsed folder and opens; an entry-less browsable
     * archive opens in-app; anything else opens with revision and read-only extras.
     */
    public static boolean handleOpenedFileResult(int resultCode, Intent result, AppCompatActivity activity,
                                                 boolean isSaveDir, long launchTime) {
        if ((resultCode == Activity.RESULT_OK) && (result != null)) {
            OpenedFileInfo openedFileInfo;
            String fileName = result.getStringExtra("name");
            String fileExtension = result.getStringExtra("extension");
            String extraMIMEType = result.getType();
            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileExtension) && !TextUtils.isEmpty(extraMIMEType)) {
                openedFileInfo = new OpenedFileInfo(result.getData(), fileName, fileExtension, extraMIMEType, null);
            } else {
                openedFileInfo = getOpenedFileInfo(result);
            }
            if ((openedFileInfo.entry != null)) {
                UriHolder referrer = null;
                if (activity instanceof UriHolder)
                    referrer = (UriHolder) activity;
                Uri parent = openedFileInfo.entry.getParentUri();
                if (referrer != null) {
                    referrer.setLastBrowsedUri(parent);
                }
                Uri uri = result.getData();
                String mimeType = openedFileInfo.mimeType;
                String fileExt = openedFileInfo.extension;
                String name = openedFileInfo.name;
                openedFileInfo.entry.ensureResolved();
                return openDocument(uri, mimeType, fileExt,
                        null, name, openedFileInfo.entry,
                        activity, isSaveDir, launchTime,
                        result.getStringExtra("flurry_analytics_module"), null);
            } else if (FileUtils.isBrowsableArchive(openedFileInfo.extension) && (activity instanceof FileOpenListener)) {
                ((FileOpenListener) activity).openFile(result.getData(), openedFileInfo.extension, false);
                return true;
            } else {
                Bundle tmpExtras = new Bundle();
                tmpExtras.putString("com.dalnevia.office.OfficeIntent.REVISION", result.getStringExtra("extra_revision"));
                tmpExtras.putBoolean("com.fenlerel.files.remote_readonly", result.getBooleanExtra("remote_file_readonly", false));
                return openDocument(result.getData(), openedFileInfo.mimeType, openedFileInfo.extension,
                        null, openedFileInfo.name, null,
                        activity, isSaveDir, launchTime,
                        result.getStringExtra("flurry_analytics_module"), tmpExtras);
            }
        }
        return false;
    }

    @Override
    public final Uri getLastBrowsedUri() {
        return lastBrowsedUri;
    }

    @Override
    public final void setLastBrowsedUri(Uri uri) {
        lastBrowsedUri = uri;
    }

    /**
     * Pairs with onStop, so the message center updates this activity only while it is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        MessageCenterController.getInstance().addUIUpdater(this);
    }

    /**
     * Notified from onPostResume on every resume while set as resumeListener.
     */
    public interface ActivityReadyListener {
        void onActivityReady(HomeBrowserActivity activity);
    }

    /**
     * Refreshes the drawer on sync actions while a drawer exists. Registered once in onCreate.
     */
    private final class SyncReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (drawer != null)
                drawerController.refresh();
        }
    }

    /**
     * Plain holder. The entry is null when the URI has no file entry.
     */
    public static final class OpenedFileInfo {

        public Uri uri;
        public String name;
        public String extension;
        public String mimeType;
        public IListEntry entry;

        public OpenedFileInfo(Uri uri, String name, String extension, String mimeType, IListEntry entry) {
            this.uri = uri;
            this.name = name;
            this.extension = extension;
            this.mimeType = mimeType;
            this.entry = entry;
        }

    }

    /**
     * Collects the outcomes of the two parallel requests. Its methods are synchronized, so the
     * flags and the completion check in tryNotify change under one lock. A failed request whose
     * old handle is still loaded counts as loaded and keeps the old ad.
     */
    private final class CombinedAdListener {

        boolean firstLoaded = false;
        boolean secondLoaded = false;
        boolean firstFailed = false;
        boolean secondFailed = false;
        boolean firstUsesOld = false;
        boolean secondUsesOld = false;
        /**
         * Starts true so the first load can run; it is false while a request pair is in flight.
         */
        public boolean requestFinished = true;
        /**
         * -1 means the last pair produced at least one ad; any other value is the last failure
         * reason.
         */
        public volatile int errorCode = -1;

        public final synchronized void onFirstAdLoaded() {
            AppLogger.log(4, "INativeAdHolder", "CombinedAdListener onAdLoaded1");
            firstLoaded = true;
            firstUsesOld = false;
            tryNotify(-1);
        }

        public final synchronized void onSecondAdLoaded() {
            AppLogger.log(4, "INativeAdHolder", "CombinedAdListener onAdLoaded2");
            secondLoaded = true;
            secondUsesOld = false;
            tryNotify(-1);
        }

        public final synchronized void onFirstAdFailed(int reason) {
            // A reason of -1 marks this slot as not being an error.
            if (firstNativeAd != null && firstNativeAd.isLoaded()) {
                AppLogger.log(4, "INativeAdHolder", "CombinedAdListener onAdFailedToLoad1 => use the old one");
                firstUsesOld = true;
                firstLoaded = true;
                reason = -1;
            } else {
                AppLogger.log(4, "INativeAdHolder", "CombinedAdListener onAdFailedToLoad1");
                firstFailed = true;
            }
            tryNotify(reason);
        }

        public final synchronized void onSecondAdFailed(int reason) {
            if (secondNativeAd != null && secondNativeAd.isLoaded()) {
                AppLogger.log(4, "INativeAdHolder", "CombinedAdListener onAdFailedToLoad2 => use the old one");
                secondUsesOld = true;
                secondLoaded = true;
                reason = -1;
            } else {
                AppLogger.log(4, "INativeAdHolder", "CombinedAdListener onAdFailedToLoad2");
                secondFailed = true;
            }
            tryNotify(reason);
        }

        /**
         * Waits until each request has loaded or failed. A loaded first ad fills the first slot,
         * and the second slot reuses it if the second request failed. With only the second loaded,
         * it fills both slots. With both failed, both slots hold the second handle and the reason
         * from the call that completed the pair is reported. requestFinished then allows new
         * loads.
         */
        private void tryNotify(int reason) {
            AppLogger.log(4, "INativeAdHolder", String.format(Locale.ENGLISH, "CombinedAdListener tryNotify 1st:(l:%b, f:%b) 2nd: (l:%b, f:%b)", firstLoaded, firstFailed, secondLoaded, secondFailed));
            if (!((firstLoaded || firstFailed) && (secondLoaded || secondFailed))) {
                return;
            }
            AdLogic.NativeAdHandle firstHandle = (firstUsesOld ? firstNativeAd : firstLoadingAd);
            AdLogic.NativeAdHandle secondHandle = (secondUsesOld ? secondNativeAd : secondLoadingAd);
            if (firstLoaded) {
                firstNativeAd = firstHandle;
                secondNativeAd = secondLoaded ? secondHandle : firstHandle;
                errorCode = -1;
                nativeAdListener.onAdLoaded();
            } else if (secondLoaded) {
                firstNativeAd = secondHandle;
                secondNativeAd = secondHandle;
                errorCode = -1;
                nativeAdListener.onAdLoaded();
            } else {
                firstNativeAd = secondHandle;
                secondNativeAd = secondHandle;
                errorCode = reason;
                nativeAdListener.onAdFailedToLoad(reason);
            }
            requestFinished = true;
        }
    }

}

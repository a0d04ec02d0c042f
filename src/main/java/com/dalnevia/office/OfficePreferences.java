/*
 * Builds the Settings and Help & Feedback preference screens from one table of PreferenceItem
 * entries keyed by integer setting id, and reacts when those preferences are changed or clicked.
 * buildPreferenceList chooses ids for the current mode using config and feature checks, creates a
 * switch or dialog widget for each one, inserts category headers and stores each widget back on
 * its item. onPreferenceChange handles switch and list changes, and handleSettingClick handles
 * taps on dialog-style items; both persist or act on the choice and refresh the affected rows
 * through refreshPreference. Font availability is loaded asynchronously into fontsState, and the
 * list is rebuilt whenever fonts, license, logging or registration state changes. The mode is read
 * from the fragment arguments before super.onCreate runs, so the mode checks in the list builder
 * see it.
 */
package com.dalnevia.office;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.errors.reporting.CrashReporter;
import com.mb.login.ILogin;
import com.mb.login.LoginManager2;
import com.mb.login.LoginPrefs;
import com.mb.mon.MonetizationUtils;
import com.fenlerel.PermissionListener;
import com.fenlerel.PermissionRequest;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.app.AppConfig;
import com.fenlerel.connect.client.push.ConnectClient;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.registration.RegistrationHelper;
import com.fenlerel.registration.UpdatesHelper;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.registration2.IapTestMode;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.StorageUtils;
import com.fenlerel.util.SupportUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.OfficePreferencesBase;
import com.dalnevia.libfilemng.PreferencesFragment;
import com.dalnevia.libfilemng.entry.SyncEntry;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.office.GoPremium.GoPremium;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.author.AuthorNameDialog;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.settings.FeatureFlags;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.files.UserFontsFolder;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.FontsDownloader;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.fonts.UserFontScanner;
import com.dalnevia.office.fragment.invites.InvitesFragment;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.io.NetworkStateMonitor;
import com.dalnevia.office.monetization.MonetizationHelper;
import com.dalnevia.office.msdict.DictionaryConfiguration;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.recentFiles.RecentFilesSync;
import com.dalnevia.office.updates.UpdatesPrefs;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Acts as the change listener for every row it builds, and also listens for font downloads,
 * dictionary enumeration results and registration status changes.
 */
public class OfficePreferences extends OfficePreferencesBase implements Preference.OnPreferenceChangeListener, FontsDownloader.Listener,
                                                                        DictionaryConfiguration.DictionaryListener, RegistrationHelper.Listener {
    /**
     * True on API level ECLAIR and above; it is used only as the visibility of the printers item
     * (id 3).
     */
    private static final boolean sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    /**
     * Set in onSaveInstanceState and cleared again in onResume.
     */
    boolean stateSaved;
    /**
     * Created in onCreate with this fragment as its listener; the redeem items (9 and 10) open
     * their dialog through it, and onResume forwards to it.
     */
    RegistrationHelper registrationHelper;
    /**
     * Chooses which rows are built; it stays null when the fragment has no arguments, and then
     * only the logging rows can appear.
     */
    PreferencesMode mode;
    /**
     * Setting id to item; each item holds a title resource (order), a summary resource (count) or
     * summary text (key), switch state (selected), visibility, whether it is a switch (enabled),
     * and the Preference last built for it.
     */
    HashMap<Integer, PreferencesFragment.PreferenceItem> preferenceItems = new HashMap<>();
    /**
     * Created only when the Settings list is built; onResume uses its presence to refresh the My
     * Documents summary after the folder chooser returns.
     */
    private FileTypeUtils folderHelper;
    /**
     * Created only when the user-fonts rows are built; onResume uses its presence to refresh the
     * scan-folder summary.
     */
    private UserFontsFolder userFontsFolder;
    // 0: logging options hidden, 1: shown but idle, 2: logging in progress; shared by all instances
    private static int loggingState;
    /**
     * Static like loggingState, so a collection started from one fragment instance can be stopped
     * and sent from another.
     */
    private static LogCollector logger;
    /**
     * Set when the dictionary row (id 29) is built, and filled later by onDictionariesFound.
     */
    private DictionaryListPreference dictionaryPreference;
    /**
     * Registered once, on the first build, for the sync broadcast action; it is unregistered in
     * onDestroy.
     */
    private BroadcastReceiver syncReceiver;
    /**
     * Counts toggles of the push-sound switch for this fragment instance only; a new fragment
     * starts again at zero.
     */
    private int logTapCount = 0;
    /**
     * If not -1 when the fragment resumes, onResume replays the click for this id through
     * handleSettingClick and then resets it.
     */
    int pendingSettingId = -1;
    /**
     * Created and registered the first time the fonts-package row is built; later rebuilds reuse
     * it, and onDestroy unregisters it.
     */
    private FontsDownloader fontsDownloader;
    /**
     * The last selection delivered by FontsBizLogic.loadFonts; it stays null until the first load,
     * and isFontsEnabled treats null as unavailable.
     */
    private FontsBizLogic.FontSelection fontsState = null;
    /**
     * Snapshot of the license state used by checkFontsChanged to tell whether a rebuild is needed.
     */
    private boolean hasLicense = false;
    /**
     * Counts toggles of the update-check switch; onCreate resets it.
     */
    private int iapTapCount = 0;
    /**
     * Handed to the fonts dialog as its confirm action. It dereferences fontsState, which is
     * non-null whenever the fonts row (id 2) exists, because that row is only added when
     * isFontsEnabled holds.
     */
    Runnable refreshFontsRunnable = new Runnable() {
        @Override
        public void run() {
            fontsState.startDownload(FontsBizLogic.Origins.PREFERENCES);
        }
    };

    /**
     * Fills the item table. The order of these puts does not set display order, since a HashMap
     * keeps none; display order comes from the order in which buildPreferenceList adds ids.
     */
    public OfficePreferences() {
        // A summary resource of 0 means the row has no fixed summary; My Documents gets its
        // summary text from key at build time instead.
        preferenceItems.put(0, new PreferencesFragment.PreferenceItem(0, R.string.my_documents_setting, 0, false));
        preferenceItems.put(13, new PreferencesFragment.PreferenceItem(13, R.string.join_presentation, 0, false));
        // Items created with true as the last argument are the ones whose selected state is set
        // before building and that become switches.
        preferenceItems.put(24, new PreferencesFragment.PreferenceItem(24, R.string.sync_with_filecommander_2,
                                                                       R.string.sync_with_filecommander_desc_2, true));
        preferenceItems.put(27, new PreferencesFragment.PreferenceItem(27, R.string.pref_enable_download_component_title, 0, true));
        preferenceItems.put(2, new PreferencesFragment.PreferenceItem(2, R.string.download_fonts_package, R.string.download_fonts_description,
                                                                      false));
        preferenceItems.put(25, new PreferencesFragment.PreferenceItem(25, R.string.pref_external_fonts_folder_title,
                                                                       R.string.pref_external_fonts_folder_desc, false));
        preferenceItems.put(26, new PreferencesFragment.PreferenceItem(26, R.string.pref_scan_fonts_title, 0, false));

        preferenceItems.put(28, new PreferencesFragment.PreferenceItem(28, R.string.spell_check_setting, 0, false));
        preferenceItems.put(29, new PreferencesFragment.PreferenceItem(29, R.string.dictionary_lookup, 0, false));

        preferenceItems.put(30, new PreferencesFragment.PreferenceItem(30, R.string.author_name_dlg_title, R.string.author_name_desc_settings,
                                                                       false));
        // The push-sound switch (21) is only visible while the push switch (20) is on; see
        // buildPreferenceList and the id 20 branch of onPreferenceChange.
        preferenceItems.put(20, new PreferencesFragment.PreferenceItem(20, R.string.push_notifications, 0, true));
        preferenceItems.put(21, new PreferencesFragment.PreferenceItem(21, R.string.push_notifications_sound, 0, true));
        preferenceItems.put(31, new PreferencesFragment.PreferenceItem(31, R.string.notification_panel_title, R.string.notification_panel_subtitle, true));

        // Ids 9 and 10 both open the redeem dialog in handleSettingClick, and only their summaries
        // differ; id 11 starts the premium upgrade flow.
        preferenceItems.put(9, new PreferencesFragment.PreferenceItem(9, R.string.redeem_code, R.string.redeem_code_desc, false));
        preferenceItems.put(11, new PreferencesFragment.PreferenceItem(11, R.string.feature_not_supported_title, R.string.upgrade_to_pro_message_5, false));
        preferenceItems.put(10, new PreferencesFragment.PreferenceItem(10, R.string.redeem_code, R.string.redeem_code_desc_pro, false));
        // A switch whose checked state mirrors FileBrowserActivity.isAddOnsHidden.
        preferenceItems.put(8, new PreferencesFragment.PreferenceItem(8, R.string.os_setting_hide_navdrawer_addons, 0, true));
        preferenceItems.put(4, new PreferencesFragment.PreferenceItem(4, R.string.check_for_updates, 0, true));


        // Opens the updates screen, and is added only when updates are enabled in Settings mode.
        preferenceItems.put(14, new PreferencesFragment.PreferenceItem(14, R.string.updates_menu, 0, false));
        // Manual sync row; updateLastSyncSummary replaces its summary with the last sync time.
        preferenceItems.put(32, new PreferencesFragment.PreferenceItem(32, R.string.sync_button_preferences_label, 0, false));
        // Its title resource is swapped between the start and stop-and-send strings by
        // buildPreferenceList, depending on loggingState.
        preferenceItems.put(19, new PreferencesFragment.PreferenceItem(19, R.string.pref_start_logging, 0, false));
        preferenceItems.put(3, new PreferencesFragment.PreferenceItem(3, R.string.printers_text, R.string.printer_settings_desc, false));
        preferenceItems.put(15, new PreferencesFragment.PreferenceItem(15, R.string.customer_support_menu, 0, false));
        preferenceItems.put(17, new PreferencesFragment.PreferenceItem(17, R.string.help_menu, 0, false));
        preferenceItems.put(22, new PreferencesFragment.PreferenceItem(22, R.string.rate_us, 0, false));
        preferenceItems.put(23, new PreferencesFragment.PreferenceItem(23, R.string.friends_invite_title, 0, false));
        preferenceItems.put(16, new PreferencesFragment.PreferenceItem(16, R.string.join_beta_title, R.string.join_beta_description, false));
        preferenceItems.put(18, new PreferencesFragment.PreferenceItem(18, R.string.about_menu, 0, false));
        preferenceItems.put(33, new PreferencesFragment.PreferenceItem(33, R.string.proofing_options, 0, false));
    }

    /**
     * Works in two passes. The first collects items in display order, based on mode, config flags
     * and feature checks, and refreshes their selected, visible and key fields. The second turns
     * each item into a widget, puts category headers in front of the first member of each group,
     * and stores the widget back on the item for refreshPreference.
     */
    @Override
    protected List<Preference> buildPreferenceList() {
        // The list can be rebuilt many times (every refreshFontsState), so the receiver is created
        // and registered only on the first build.
        if (syncReceiver == null) {
            syncReceiver = new SyncReceiver();
            AppContext.registerLocalReceiver(syncReceiver, new IntentFilter(SyncEntry.getSyncAction()));
        }

        List<Preference> preferenceList = new ArrayList<Preference>();
        ArrayList<PreferencesFragment.PreferenceItem> items = new ArrayList<PreferencesFragment.PreferenceItem>();

        // The My Documents row appears only on the Settings screen; its summary is the display
        // path of the current documents folder, resolved on each build.
        boolean onNativeLevel = isSettingsMode(true);
        if (onNativeLevel) {
            items.add(preferenceItems.get(0));
            folderHelper = new FileTypeUtils(getActivity());
            preferenceItems.get(0).key = StorageUtils.getDisplayPath(FileEntryFactory.resolveDisplayUri(FileTypeUtils.getMyDocumentsUri(), false));
        }
        // The join-presentation row needs API level JELLY_BEAN (16) or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mode == PreferencesMode.Settings) {
            items.add(preferenceItems.get(13));
        }

        // The sync row is offered only when SystemUtils reports a non-empty package name for the
        // companion file manager.
        final boolean synchronizationIsAvailable = !TextUtils.isEmpty(SystemUtils.getFileCommanderPackage(AppContext.get()));
        if (mode == PreferencesMode.Settings && synchronizationIsAvailable) {
            items.add(preferenceItems.get(24));
            preferenceItems.get(24).selected = AppConfig.isFcSyncEnabled();
        }

        if (mode == PreferencesMode.Settings) {
            items.add(preferenceItems.get(27));
            preferenceItems.get(27).selected = DownloadActivity.isDownloadEnabled();
        }

        // fonts
        if (isFontsEnabled() && mode == PreferencesMode.Settings) {
            // Created once and kept across rebuilds, so only one downloader receiver is ever
            // registered per fragment.
            if (fontsDownloader == null) {
                fontsDownloader = new FontsDownloader(this);
                fontsDownloader.register();
            }
            items.add(preferenceItems.get(2));
            preferenceItems.get(2).visible = fontsState.isAvailable();
        }

        // The scan-folder row (25) and the scan-now row (26) use the same condition, so both
        // appear together, right after the fonts-package row when it exists.
        if (FontsManager.isFontsSupported() && mode == PreferencesMode.Settings && FeaturesCheck.isVisible(FeaturesCheck.USER_FONTS)) {
            items.add(preferenceItems.get(25));
            userFontsFolder = new UserFontsFolder(getActivity());
            preferenceItems.get(25).key = StorageUtils.getDisplayPath(FileEntryFactory.resolveDisplayUri(UserFontsFolder.getScanFolderUri(), false));
        }

        if (FontsManager.isFontsSupported() && mode == PreferencesMode.Settings && FeaturesCheck.isVisible(FeaturesCheck.USER_FONTS)) {
            items.add(preferenceItems.get(26));
            // Summary text is the last scan time, or the not-scanned string; see
            // getFontsScanSummary.
            preferenceItems.get(26).key = getFontsScanSummary();
        }

        if (FeatureFlags.isSpellCheckSupported() && FeaturesCheck.isVisible(FeaturesCheck.QUICK_SPELL) && mode == PreferencesMode.Settings) {
            items.add(preferenceItems.get(28));
        }

        if (mode == PreferencesMode.Settings) {
            items.add(preferenceItems.get(33));
        }

        if (mode == PreferencesMode.Settings && AppConfig.isDictionaryLookupSupported()) {
            items.add(preferenceItems.get(29));
        }

        if (mode == PreferencesMode.Settings) {
            items.add(preferenceItems.get(30));
        }

        // Push rows need both Settings mode and config support. The sound switch's visibility
        // follows the push switch's current state, so with push off the sound row is built hidden.
        if (mode == PreferencesMode.Settings && AppConfig.arePushNotificationsSupported()) {
            items.add(preferenceItems.get(20));
            preferenceItems.get(20).selected = ConnectClient.isPushEnabled();
            items.add(preferenceItems.get(21));
            preferenceItems.get(21).selected = ConnectClient.isPushSoundEnabled();
            preferenceItems.get(21).visible = preferenceItems.get(20).selected;
        }

        if (mode == PreferencesMode.Settings && MonetizationHelper.isNotificationPanelAvailable()) {
            items.add(preferenceItems.get(31));
            preferenceItems.get(31).selected = MonetizationHelper.isNotificationPanelEnabled();
        }

        // Users who can upgrade to premium get a counter-offer check only when add-ons are
        // disabled, while users who can only upgrade to pro always get it; the result is not used
        // here.
        if (mode == PreferencesMode.Settings && PremiumManager.getInstance().getLicenseLevel().canUpgradeToPremium()) {
            if (!AppConfig.addOnsEnabled()) {
                PremiumManager.getInstance().checkCounterOffer();
            }
        } else if (mode == PreferencesMode.Settings && PremiumManager.getInstance().getLicenseLevel().canUpgradeToPro()) {
            PremiumManager.getInstance().checkCounterOffer();
        }

        // Recorded on every build so that checkFontsChanged can compare against the license state
        // the list was built with.
        hasLicense = PremiumManager.getInstance().hasLicense();

        // The hide-add-ons switch needs add-ons enabled, a license and permission to open the
        // add-ons activity.
        if (mode == PreferencesMode.Settings && AppConfig.addOnsEnabled() && hasLicense && FeaturesCheck.canOpenAddOnsActivity()) {
            items.add(preferenceItems.get(8));
            preferenceItems.get(8).selected = FileBrowserActivity.isAddOnsHidden();
        }
        if (AppConfig.isUpdatesEnabled()) {
            if (AppConfig.isAutoUpdateCheckEnabled() && mode == PreferencesMode.Settings) {
                items.add(preferenceItems.get(4));
                preferenceItems.get(4).selected = UpdatesPrefs.isCheckEnabled();
            }
        }

        if (AppConfig.isUpdatesEnabled()) {
            if (mode == PreferencesMode.Settings) {
                items.add(preferenceItems.get(14));
            }
        }
        // Once logging has been unlocked (state 1 or 2), the manual sync and logging rows appear
        // in both modes.
        if (loggingState != 0) {
            items.add(preferenceItems.get(32));
            items.add(preferenceItems.get(19));
            updateLastSyncSummary();
        }
        // The printers row is offered only below API level KITKAT (19).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (FeatureFlags.isPrintingSupported() && mode == PreferencesMode.Settings) {
                items.add(preferenceItems.get(3));
                preferenceItems.get(3).visible = sdkSupported;
            }
        }
        // The rows from here to the About row belong only to the Help & Feedback screen, in the
        // order they are added.
        if (AppConfig.isCustomerSupportEnabled()) {
            if (mode == PreferencesMode.HelpFeedback) {
                items.add(preferenceItems.get(15));
            }
        }
        if (AppConfig.isHelpEnabled()) {
            if (mode == PreferencesMode.HelpFeedback) {
                items.add(preferenceItems.get(17));
            }
        }

        if (mode == PreferencesMode.HelpFeedback && RateAppHelper.isAvailable()) {
            items.add(preferenceItems.get(22));
        }

        if (mode == PreferencesMode.HelpFeedback && InvitesFragment.isInviteLinkAvailable()) {
            items.add(preferenceItems.get(23));
        }
        if (AppConfig.getBetaTestingUrl() != null) {
            if (mode == PreferencesMode.HelpFeedback) {
                items.add(preferenceItems.get(16));
            }
        }
        if (mode == PreferencesMode.HelpFeedback) {
            items.add(preferenceItems.get(18));
        }
        // A 24-unit pro badge shown on the user-fonts rows when that feature cannot run; chevron
        // arrows mark rows that open sub-screens.
        BitmapDrawable proIcon = MonetizationUtils.getProIcon(24);
        Drawable arrowIcon = DialogUtils.getDrawable(R.drawable.ic_chevron_right);

        // One flag per grouped header, so each header is added once, before the first member of
        // its group that is present.
        boolean fontsHeaderAdded = false;
        boolean excelReviewHeaderAdded = false;
        boolean otherHeaderAdded = false;
        for (PreferencesFragment.PreferenceItem pItem : items) {
            // The items list holds the same objects as the map, so this lookup returns the item
            // itself; changes made below stay in the table.
            PreferencesFragment.PreferenceItem item = preferenceItems.get(pItem.type);
            // The logging row's title follows the state: state 0 skips the row, state 1 shows
            // start, and state 2 shows stop-and-send.
            if (item.type == 19) {
                if (loggingState == 0) {
                    continue;
                } else if (loggingState == 1) {
                    preferenceItems.get(19).order = R.string.pref_start_logging;
                    updateLastSyncSummary();
                } else {
                    preferenceItems.get(19).order = R.string.pref_stop_logging_and_send;
                    updateLastSyncSummary();
                }
            }

            // Only My Documents opens the Files group, so that header appears only when it is
            // present.
            if (item.type == 0) {
                preferenceList.add(createCategoryHeader(R.string.grid_header_files));
            }

            // Fonts group: the header goes before the fonts-package row, or before the scan-folder
            // row when the fonts-package row is missing.
            if ((item.type == 2 || item.type == 25) && !fontsHeaderAdded) {
                preferenceList.add(createCategoryHeader(R.string.os_fonts_category));
                fontsHeaderAdded = true;
            }

            // The four ids are added in the order 28, 33, 29, 30, so the header lands before spell
            // check when that row is present and before proofing otherwise.
            if ((item.type == 28 || item.type == 29 || item.type == 30 || item.type == 33) && !excelReviewHeaderAdded) {
                preferenceList.add(createCategoryHeader(R.string.excel_review_menu));
                excelReviewHeaderAdded = true;
            }

            // The notifications header is tied to the push switch only; the notification-panel row
            // (31) that follows sits under it when push is supported.
            if (item.type == 20) {
                preferenceList.add(createCategoryHeader(R.string.os_notifications_category));
            }

            // Among these ids, 8 is added before 4 and 9 is never added in this method, so the
            // other header usually precedes the add-ons or update-check switch.
            if ((item.type == 9 || item.type == 4 || item.type == 8) && !otherHeaderAdded) {
                preferenceList.add(createCategoryHeader(R.string.analyzer_catname_other));
                otherHeaderAdded = true;
            }

            Preference p = null;
            // Items marked enabled become switches. The notification-panel switch uses the
            // highlightable variant, so onCreateRecyclerView can find it and scroll to it.
            if (item.enabled) {
                PreferencesFragment.MySwitchButtonPreference switchPreference;

                if (item.type != 31) {
                    switchPreference = new PreferencesFragment.MySwitchButtonPreference(getPreferenceManager().getContext());
                } else {
                    switchPreference = new PreferencesFragment.HighlightableSwitchButtonPreference(getPreferenceManager().getContext());
                }
                switchPreference.setChecked(item.selected);
                p = switchPreference;
            } else {
                // Clickable rows become dialog preferences that carry their setting id.
                switch (item.type) {
                    case 0:
                    case 2:
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 30:
                    case 32:
                        p = new PreferencesFragment.MyDialogPreference(getActivity(), item.type);
                        // User-fonts rows show the pro badge only when FeaturesCheck says
                        // USER_FONTS cannot run, and no icon otherwise.
                        if (item.type == 25 || item.type == 26) {
                            ((PreferencesFragment.MyDialogPreference) p).setIcon(FeaturesCheck.canRun(FeaturesCheck.USER_FONTS) ? null : proIcon);
                        }
                        break;
                    // Spell check and proofing open sub-screens in a dialog fragment, so they get
                    // the chevron icon.
                    case 28:
                    case 33:
                        p = new PreferencesFragment.MyDialogPreference(getActivity(), item.type);
                        ((PreferencesFragment.MyDialogPreference) p).setIcon(arrowIcon);
                        break;
                    // The dictionary row starts empty; a click starts asynchronous enumeration,
                    // whose result reaches onDictionariesFound and fills this preference.
                    // Returning false leaves the default click handling to run.
                    case 29:
                        NoIconDictionaryListPreference dp = new NoIconDictionaryListPreference(getActivity(), itemBackground, titleColor);
                        p = dp;
                        dictionaryPreference = dp;
                        dictionaryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                DictionaryConfiguration.enumerateDictionaries(OfficePreferences.this);
                                return false;
                            }
                        });
                        break;

                    // Any id not listed above falls back to a plain text-entry preference.
                    default:
                        p = new EditTextPreference(getActivity());
                        break;
                }
            }

            // The title comes from order; the key is the decimal setting id, which
            // onPreferenceChange parses back to an int.
            p.setTitle(item.order);
            p.setKey(String.valueOf(item.type));
            // A summary resource takes precedence and also overwrites key with its text, so
            // applyItemState can reuse it later. For example, the fonts-package row (2) shows its
            // description resource, while the scan row (26) has count 0 and shows the scan-time
            // text already in key.
            if (item.count != 0) {
                item.key = getActivity().getString(item.count);
                p.setSummary(item.key);
            } else if (item.key != null) {
                p.setSummary(item.key);
            }

            p.setVisible(item.visible);

            // Every row, switches and lists included, reports changes to onPreferenceChange.
            p.setOnPreferenceChangeListener(this);
            preferenceList.add(p);

            // Back-reference used by refreshPreference and applyItemState to update this widget
            // without rebuilding the list.
            item.preference = p;
        }

        return preferenceList;
    }

    /**
     * True only on the Settings screen.
     */
    private boolean isSettingsMode(boolean includingDictionaries) {
        return mode == PreferencesMode.Settings;
    }

    /**
     * Does nothing once logging is running (state 2); otherwise it marks logging active and runs
     * the collector's task on a background pool. Callers follow it with refreshFontsState, so the
     * rebuilt list shows the stop-and-send title.
     */
    private void startLogging() {
        if (loggingState >= 2) {
            return;
        }
        loggingState = 2;
        // The collector is kept in the static field so the stop branch of handleSettingClick can
        // reach the same instance and its log file.
        logger = LogCollector.getInstance();
        Executors.newCachedThreadPool().execute(new LogCollector.CollectTask(logger));
        Toast.makeText(getContext(), R.string.pref_logging_started_msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tracks the change under the title's resource name, then applies it by setting id. Returning
     * true lets the widget keep its new value; returning false, used for the push-disable
     * confirmation and for the dictionary ad entries, leaves it unchanged.
     */
    @Override
    public final boolean onPreferenceChange(Preference pref, Object newValue) {

        final int settingId = Integer.parseInt(pref.getKey());
        String settingName = getSettingName(settingId);
        AnalyticsTracker.trackEvent("FB", "office_settings", settingName);

        final boolean enabled;

        switch (settingId) {
            // Turning the panel switch off disables the notification panel; turning it on only
            // records the selected state.
            case 31:
                if (!setPreferenceValue(settingId, newValue)) {
                    MonetizationHelper.disableNotificationPanel();
                }
                break;
            case 21:
                if (setPreferenceValue(settingId, newValue)) {
                    ConnectClient.setPushSoundEnabled(true);
                } else {
                    ConnectClient.setPushSoundEnabled(false);
                }
                // toggling the sound switch more than four times reveals the logging options
                logTapCount++;
                // The loggingState check means only the hidden state is left this way; each toggle
                // past the fourth does nothing more once logging has started.
                if (logTapCount > 4 && loggingState <= 0) {
                    startLogging();
                    refreshFontsState();
                }

                break;
            // Turning push on also shows the sound switch. Turning it off with collaboration
            // enabled asks for confirmation first and returns false, so the switch stays on unless
            // Disable is pressed.
            case 20:
                if (setPreferenceValue(settingId, newValue)) {
                    ConnectClient.setPushEnabled(true);
                    preferenceItems.get(21).visible = true;
                    refreshPreference(21);
                } else {
                    if (CollaborationSettings.isCollaborationEnabled()) {
                        DialogUtils.showDialog(new AlertDialog.Builder(getActivity()).setMessage(R.string.push_notifications_disable_msg).setTitle(R.string.push_notifications)
                                                            .setPositiveButton(R.string.btn_disable, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    PreferencesFragment.PreferenceItem item = preferenceItems.get(settingId);
                                                                    // Only switch items have a meaningful selected flag;
                                                                    // any other id is logged instead of changed.
                                                                    if (item.enabled) {
                                                                        item.selected = false;
                                                                    } else {
                                                                        Log.e("OfficePreferences",
                                                                              "Attempt to (un)check a non-checkable setting; id: " + settingId);
                                                                    }
                                                                    ((SwitchPreferenceCompat) pref).setChecked(false);
                                                                    ConnectClient.setPushEnabled(false);
                                                                    preferenceItems.get(21).visible = false;
                                                                    refreshPreference(21);
                                                                }
                                                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setCancelable(true).create());
                        return false;
                    }
                    // Without collaboration, push is turned off at once and the sound switch is
                    // hidden.
                    ConnectClient.setPushEnabled(false);
                    preferenceItems.get(21).visible = false;
                    refreshPreference(21);
                }
                break;
            // Hides or shows add-ons, and refreshes the navigation drawer right away when the host
            // activity is the file browser.
            case 8:
                enabled = setPreferenceValue(settingId, newValue);
                FileBrowserActivity.setAddOnsHidden(enabled);
                if (getActivity() instanceof FileBrowserActivity) {
                    ((FileBrowserActivity) getActivity()).refreshNavigationDrawer();
                }
                break;
            // Persists the sync choice under filebrowser_settings. Turning it off also resets the
            // browse_with_fc keys, clearing the not-now counter and the always-use choice, and
            // sets the initial-directory flag to true.
            case 24:
                enabled = setPreferenceValue(settingId, newValue);
                PreferenceFactory.get("filebrowser_settings").edit().putBoolean("EnableFCSyncInOS", enabled).apply();

                if (!enabled) {
                    SharedPreferences.Editor editor = PreferenceFactory.get("browse_with_fc").edit();
                    editor.putInt("useNotNowPressed", 0);
                    editor.putBoolean("alwaysUseFileCommander", false);
                    editor.putBoolean("sendInitialDirectoryInfo", true);
                    editor.apply();
                }

                break;
            // Enables or disables the download activity component itself through PackageManager;
            // DONT_KILL_APP keeps the running process alive while the state changes.
            case 27:
                enabled = setPreferenceValue(settingId, newValue);
                DownloadActivity.setDownloadEnabled(enabled);
                PackageManager pm = AppContext.get().getPackageManager();
                final int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                ComponentName cm = new ComponentName(AppContext.get(), OfficeDownloadActivty.class);
                pm.setComponentEnabledSetting(cm, state, PackageManager.DONT_KILL_APP);
                break;
            // The new value is a "package/id" string in the same form getDefaultDictionaryIndex
            // compares. The two special values open a store link or a promo instead of becoming
            // the default, so false is returned and the stored choice stays as it was.
            case 29:
                if (newValue.equals("com.fenlerel.office/dicts_ad")) {
                    Intent storeIntent = DialogUtils.createStoreIntent(Uri.parse(AppConfig.getDictionariesAdUrl()));
                    ActivityUtils.startSafely(getActivity(), storeIntent);
                    clearDictionaryListener();
                    return false;
                } else if (newValue.equals("com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish/showAd")) {
                    showDictionaryAd(getActivity(), "dictionary_settings");
                    clearDictionaryListener();
                    return false;
                } else if (newValue instanceof String) {
                    setDefaultDictionary((String) newValue);
                    clearDictionaryListener();
                }
                break;
            case 4:
                // The switch state is stored under the isEnabled key of the
                // checkForUpdatesAbstractPrefs group.
                enabled = setPreferenceValue(settingId, newValue);
                UpdatesPrefs.putBoolean("checkForUpdatesAbstractPrefs", "isEnabled", enabled);
                // toggling update checks ten times activates the IAP test mode
                iapTapCount++;

                // The counter is reset only in onCreate, so from the tenth toggle on, every
                // further toggle activates test mode again and shows the toast.
                if (iapTapCount > 9) {
                    IapTestMode.activate();
                    Toast.makeText(getContext(), "IAP test mode activated!", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
        // Every other id, and every branch that did not return earlier, accepts the new value.
        return true;
    }

    /**
     * Performs the action of a tapped dialog-style row and then tracks the tap under its title's
     * resource name, unless the branch turned tracking off.
     */
    @Override
    protected void handleSettingClick(final int settingId) {

        // Only the premium-upgrade row (11) turns tracking off, because it sends its own
        // statistics and analytics events.
        boolean tracked = true;
        switch (settingId) {
            // Opens the folder chooser at the current documents folder; onResume picks up the new
            // path for the summary.
            case 0:
                FileTypeUtils aInstance = new FileTypeUtils(getActivity());
                Uri documentsFolder = FileTypeUtils.getMyDocumentsUri();
                aInstance.chooseFolder(documentsFolder);
                break;
            case 2: {
                // The fonts dialog gets refreshFontsRunnable, so confirming starts the package
                // download.
                DialogUtils.showFontsDialog(ViewUtils.getThemedContext(getContext()), refreshFontsRunnable, null);
                break;
            }
            case 25: {
                // Both user-fonts rows act only when FontsBizLogic allows user fonts for this
                // activity.
                if (FontsBizLogic.isUserFontsAllowed(getActivity())) {
                    UserFontsFolder userFontsFolder = new UserFontsFolder(getActivity());
                    userFontsFolder.chooseFolder(UserFontsFolder.getScanFolderUri());
                }
                break;
            }
            // Starts a font rescan once read-storage permission is available; it asks for the
            // permission under request code 1234 if it is not held yet.
            case 26: {
                if (FontsBizLogic.isUserFontsAllowed(getActivity())) {
                    final PermissionListener listener = new PermissionListener() {
                        @Override
                        public void onPermissionResult(boolean ok) {
                            if (ok) {
                                // A null entry for the scan folder's file URI means the folder
                                // cannot be opened, so an error dialog is shown instead of
                                // scanning.
                                if (FileEntryFactory.createEntry(Uri.parse("file://" + UserFontScanner.getScanFolderPath()), null) == null) {
                                    DialogUtils.showDialog(new AlertDialog.Builder(getActivity())
                                                          .setMessage(R.string.user_font_folder_not_accesable)
                                                          .setTitle(R.string.pref_scan_fonts_title)
                                                          .setPositiveButton(R.string.ok, null)
                                                          .create());
                                } else {
                                    Toast.makeText(AppContext.get(), OfficePreferences.this.getString(R.string.user_fonts_scan_toast_message),
                                                   Toast.LENGTH_SHORT).show();
                                    // The scan runs asynchronously; the toast only tells the user
                                    // it has started.
                                    UserFontScanner.refreshUserFontsAsync();
                                }
                            }
                        }
                    };

                    if (AppContext.hasStoragePermission()) {
                        listener.notifyResult(true);
                    } else {
                        ActivityUtils.requestPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", 1234, listener);
                    }
                }
                break;
            }
            case 28: {
                tracked = true;
                OfficePreferencesDialogFragment dialog = OfficePreferencesDialogFragment.newInstance(PreferencesMode.Spell);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                dialog.show(fm, "spell_settings");
                break;
            }
            case 3: {
                try {
                    // The printers activity is looked up by class name at runtime, and any
                    // failure, a missing class included, is swallowed.
                    startActivity(new Intent(getActivity(), Class.forName("com.officetool.gcp.ui.PrintersActivity")));
                } catch (Throwable e) {
                    // printers module is not available
                }
                break;
            }
            case 9: {
                tracked = true;
                registrationHelper.showRedeemDialog();
                break;
            }
            case 10: {
                tracked = true;
                registrationHelper.showRedeemDialog();
                break;
            }
            case 11: {
                tracked = false;
                StatManager.trackEvent(StatArg.Category.ModuleType.PREM_UPGRADE, "office_settings", "go_premium");
                // Starts the upgrade screen with no intent or feature, and Settings as the source;
                // the analytics event name comes from the current license level.
                GoPremium.start((Activity) getActivity(), (Intent) null, (Feature) null, "Settings");
                Analytics.event(PremiumManager.getInstance().getLicenseLevel().getEventClickGoPremium()).param("clicked_by", "Settings").send();
                break;
            }
            // When the SupportCastPresentation build flag is on, the presentation is joined
            // directly. Otherwise a missing storage permission is requested with a custom denied
            // message that offers to open settings, and if the permission is already held an error
            // dialog is shown.
            case 13: {
                if (BuildInfo.isEnabled("SupportCastPresentation")) {
                    BuildInfo.joinPresentation(getActivity());
                    break;
                }
                if (!AppContext.hasStoragePermission()) {
                    PermissionCallback callback = new PermissionCallback(this);
                    PermissionRequest dialog = new PermissionRequest(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE",
                                                                        Integer.valueOf(2345), callback);
                    String appName = AppContext.get().getString(com.fenlerel.office.common.R.string.app_name);
                    String msg = AppContext.get().getString(
                            com.fenlerel.office.common.R.string.permission_storage_not_granted_presentation_dlg_msg, appName);
                    // The denied message is built with the app name inserted into the presentation
                    // permission text.
                    dialog.setDeniedMessage(com.fenlerel.office.common.R.string.permission_non_granted_dlg_title, msg,
                                            com.fenlerel.office.common.R.string.open_settings_dlg_btn,
                                            com.fenlerel.office.common.R.string.cancel, null);
                    dialog.start();
                } else {
                    ErrorReporter.showError((Activity) getActivity(), (DialogInterface.OnDismissListener) null);
                }
                break;
            }
            case 15: {
                tracked = true;
                SupportUtils.contactSupport(getActivity());
                break;
            }
            case 16: {
                tracked = true;
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(AppConfig.getBetaTestingUrl()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityUtils.startSafely(getActivity(), i);
                break;
            }
            case 17: {
                tracked = true;
                openFileBrowserHelp(getActivity());
                break;
            }
            case 18: {
                DialogUtils.showDialog(AboutDialog.create(getActivity()));
                break;
            }
            case 14: {
                tracked = true;
                UpdatesHelper.showUpdates(getActivity());
                break;
            }
            // In state 1 the tap starts logging. In state 2 it returns to state 1, stops the
            // collector, and offers the log file to a share chooser if it exists, or shows a toast
            // if it does not. Either way the list is rebuilt so the title changes.
            case 19: {
                if (loggingState == 1) {
                    startLogging();
                    refreshFontsState();
                } else if (loggingState == 2) {
                    loggingState = 1;
                    if (logger != null) {
                        logger.stop();

                        LogCollector logCollector = logger;
                        if (logCollector.logFile != null && logCollector.logFile.exists()) {
                            String subject = "  log";

                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[] { " @gmail.com" });
                            i.putExtra(Intent.EXTRA_SUBJECT, subject);
                            i.putExtra(Intent.EXTRA_TEXT, "FYI");
                            // The file URI is passed through FileUtils.resolveUri before sharing,
                            // and the grant flags below let the receiving app read it.
                            i.putExtra(Intent.EXTRA_STREAM, FileUtils.resolveUri(Uri.fromFile(logCollector.logFile)));
                            // setFlags replaces any flags already set on this intent rather than
                            // adding to them.
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            String sendTo = AppContext.get().getString(com.fenlerel.office.common.R.string.send_log_to_support_msg);
                            Intent chooseIntent = Intent.createChooser(i, sendTo);
                            // NEW_TASK is needed because the chooser is started from the
                            // application context, not from an activity.
                            chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ActivityUtils.startSafely(AppContext.get(), chooseIntent);

                            // The file is only marked for deletion when the VM exits, so the
                            // receiving app can still read it after the chooser returns.
                            logCollector.logFile.deleteOnExit();
                        } else {
                            Toast.makeText(AppContext.get(), "Sorry, can't find log to send", Toast.LENGTH_SHORT).show();
                        }
                    }
                    refreshFontsState();
                }
                break;
            }
            case 22: { //rate app
                tracked = true;
                RateAppHelper.showRateDialog(ViewUtils.getThemedContext(getContext()));
                break;
            }
            case 23: { //invite friends
                tracked = true;
                InvitesFragment.launchFullScreen(getActivity());
                break;
            }
            case 30: {
                AuthorNameDialog.show(getActivity());
                break;
            }
            // Starts a sync of login preferences and recent files; the last-sync summary updates
            // when SyncReceiver gets the broadcast.
            case 32: {
                Toast.makeText(getContext(), R.string.data_sync_started, Toast.LENGTH_SHORT).show();
                LoginPrefs.sync(true, true);
                RecentFilesSync.sync(false, false);
                break;
            }
            case 33: {
                tracked = true;
                OfficePreferencesDialogFragment dialog = OfficePreferencesDialogFragment.newInstance(PreferencesMode.Proofing);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                dialog.show(fm, "proofing_settings");
                break;
            }
            default: {
                tracked = true;
                Log.e("OfficePreferences", "unexpected settingId: " + settingId);
                break;
            }
        }
        // Tracks under the same event category and action that onPreferenceChange uses.
        if (tracked) {
            String settingName = getSettingName(settingId);
            AnalyticsTracker.trackEvent("FB", "office_settings", settingName);
        }

    }

    /**
     * Returns the resource entry name of the item's title; for example, the update-check item (4)
     * yields "check_for_updates". The id must be present in preferenceItems.
     */
    private String getSettingName(int settingId) {
        PreferencesFragment.PreferenceItem item = preferenceItems.get(settingId);
        int resourceId = item.order;
        String name = getActivity().getResources().getResourceEntryName(resourceId);
        return name;
    }

    /**
     * With a specific id, ids missing from the table and items whose widget has not been built are
     * ignored.
     */
    final void refreshPreference(int settingId) {
        // -1 refreshes all items
        if (settingId == -1) {
            for (PreferencesFragment.PreferenceItem item : preferenceItems.values()) {
                applyItemState(item);
            }
        } else {
            PreferencesFragment.PreferenceItem item = preferenceItems.get(settingId);
            if (item != null && item.preference != null) {
                applyItemState(item);
            }
        }
    }

    /**
     * Pushes an item's visible flag, summary text (key) and, for switches, its selected state onto
     * its widget. The summary comes from key only, so a change to count shows up after
     * buildPreferenceList next turns it into key.
     */
    private static void applyItemState(PreferencesFragment.PreferenceItem item) {
        if (item.preference == null) {
            return;
        }
        item.preference.setVisible(item.visible);
        item.preference.setSummary(item.key);
        if (item.enabled) {
            ((TwoStatePreference) item.preference).setChecked(item.selected);
        }
    }

    /**
     * Reads the last sync time stored under a per-user key in the lastSyncPreference store. When
     * it is non-zero and the user is logged in, it formats it with the pattern "d MMM h:mm a" into
     * the last-sync summary; otherwise it sets the not-synced resource. In both cases the row is
     * refreshed.
     */
    private void updateLastSyncSummary() {
        PreferenceFactory factory = PreferenceFactory.get("lastSyncPreference");

        ILogin loginImpl = LoginManager2.get((Context) null);
        // The key includes the current user id, so each account has its own last-sync time.
        String m = "lastPreferenceKey" + loginImpl.getUserId();

        Long syncMillis = factory.getLong(m, 0L);
        if (syncMillis != 0 && loginImpl.isLoggedIn()) {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern("d MMM h:mm a");
            Date d = new Date(syncMillis);
            String dateStr = sdf.format(d);
            // Needs the fragment to be attached, since the summary string comes from the activity.
            preferenceItems.get(32).key = getActivity().getString(R.string.last_sync_on, dateStr);
        } else if (preferenceItems.get(32) != null) {
            preferenceItems.get(32).count = R.string.not_synced;
        }
        refreshPreference(32);
    }

    /**
     * Runs on the local sync broadcast registered in buildPreferenceList and refreshes the sync
     * row's summary.
     */
    private final class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateLastSyncSummary();
        }
    }

    /**
     * A last scan date of -1 means the fonts have never been scanned; otherwise the date and time,
     * in the device's medium-date and time formats, fill the two placeholders of the scan
     * description, date first.
     */
    final String getFontsScanSummary() {
        final long millis = UserFontScanner.getLastScanDate();
        String summary;
        if (millis == -1) {
            summary = getString(R.string.not_scanned_time);
        } else {
            String format = getString(R.string.pref_scan_fonts_desc);
            Date d = new Date(millis);
            String dateStr = DateFormat.getMediumDateFormat(getActivity()).format(d);
            String timeStr = DateFormat.getTimeFormat(getActivity()).format(d);
            summary = String.format(format, dateStr, timeStr);
        }
        return summary;
    }

    /**
     * Reads the mode before the base onCreate runs and resets the IAP tap counter. The
     * registration helper is created with automatic checks turned off.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mode = (PreferencesMode) args.getSerializable("PreferencesMode");
        }
        super.onCreate(savedInstanceState);
        iapTapCount = 0;
        registrationHelper = new RegistrationHelper(getActivity(), this);
        registrationHelper.autoCheck = false;
    }

    /**
     * Loads fonts asynchronously. On delivery it stores the selection, rebuilds the list through
     * the base implementation if still attached, and removes list dividers; anything thrown during
     * the rebuild is reported rather than propagated.
     */
    @Override
    protected void refreshFontsState() {
        FontsBizLogic.loadFonts(getActivity(), new FontsBizLogic.FontsCallback() {
            @Override
            public void onFontsLoaded(FontsBizLogic.FontSelection selection) {
                fontsState = selection;

                if (OfficePreferences.this.getActivity() != null) {
                    try {
                        refreshBase();
                        setDivider((Drawable) null);
                        setDividerHeight(0);
                    } catch (Throwable e) {
                        UiUtils.reportError(e);
                    }
                }
            }
        });
    }

    /**
     * Reaches the base refreshFontsState from the callbacks; calling the override here would start
     * another asynchronous font load instead of rebuilding.
     */
    private void refreshBase() {
        super.refreshFontsState();
    }

    /**
     * The sync receiver is unregistered from the local broadcasts, and the fonts downloader from
     * the application context, only if one was created.
     */
    @Override
    public void onDestroy() {
        AppContext.unregisterLocalReceiver(syncReceiver);
        super.onDestroy();
        if (fontsDownloader != null)
            AppContext.get().unregisterReceiver(fontsDownloader);
    }

    /**
     * Any value other than Boolean true counts as false; the result is stored on the item and
     * returned. The id must be present in preferenceItems.
     */
    private boolean setPreferenceValue(int settingId, Object newValue) {
        boolean ret = newValue instanceof Boolean && (Boolean) newValue;
        PreferencesFragment.PreferenceItem item = preferenceItems.get(settingId);
        item.selected = ret;
        return ret;
    }

    /**
     * Recomputes fonts-row visibility and runs any pending click once, then refreshes the two
     * folder summaries, which may have changed while another activity was in front. The network
     * monitor registered here is unregistered in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        registrationHelper.onResume();
        if (isFontsEnabled()) {
            preferenceItems.get(2).visible = fontsState.isAvailable();
            refreshPreference(2);
        }
        if (pendingSettingId != -1) {
            handleSettingClick(pendingSettingId);
            pendingSettingId = -1;
        }

        // Non-null only after a Settings build, so the My Documents widget exists when its summary
        // is set.
        boolean myDocumentsFolderChanged = folderHelper != null && isSettingsMode(true);
        if (myDocumentsFolderChanged) {
            preferenceItems.get(0).preference.setSummary(StorageUtils.getDisplayPath(FileEntryFactory.resolveDisplayUri(FileTypeUtils.getMyDocumentsUri(), false)));
        }

        boolean userFontsFolderChanged = userFontsFolder != null && FontsManager.isFontsSupported() && mode == PreferencesMode.Settings
                && FeaturesCheck.isVisible(FeaturesCheck.USER_FONTS);
        if (userFontsFolderChanged) {
            preferenceItems.get(25).preference.setSummary(StorageUtils.getDisplayPath(FileEntryFactory.resolveDisplayUri(UserFontsFolder.getScanFolderUri(), false)));
        }

        NetworkStateMonitor.register();
    }

    /**
     * Builds a one-entry location list whose title and URI follow the mode: Settings, or Help &
     * Feedback for any other mode.
     */
    @Override
    public void onStart() {
        super.onStart();

        List<LocationInfo> locations = new ArrayList<>();
        Uri uri;
        if (mode == PreferencesMode.Settings) {
            uri = IListEntry.SETTINGS_URI;
        } else {
            uri = IListEntry.HELP_FEEDBACK_URI;
        }

        if (mode == PreferencesMode.Settings)
            locations.add(new LocationInfo(getResources().getString(R.string.settings), uri));
        else
            locations.add(new LocationInfo(getResources().getString(R.string.help_and_feedback), uri));
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkStateMonitor.unregister();
    }

    /**
     * On registration, reloads fonts and rebuilds the list through the main handler; unregistering
     * does nothing here.
     */
    @Override
    public final void onUserStatusChanged(boolean registered) {
        if (registered) {
            AppContext.handler.post(this::refreshFontsState);
        }
    }

    /**
     * The list update is posted to the UI thread, and it needs the fragment to be attached to an
     * activity.
     */
    @Override
    public final void onFontsScanChanged(boolean user) {
        if (isFontsEnabled()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    preferenceItems.get(2).visible = fontsState.isAvailable();
                    refreshPreference(2);
                }
            });
        }
    }

    /**
     * Reloads fonts but rebuilds the list only when font availability or license state differs
     * from what the current list was built with; a failed rebuild is ignored.
     */
    @Override
    protected final void checkFontsChanged() {
        FontsBizLogic.loadFonts(getActivity(), new FontsBizLogic.FontsCallback() {
            @Override
            public void onFontsLoaded(FontsBizLogic.FontSelection selection) {
                boolean enabled = selection != null && selection.isAvailable();
                boolean licensed = PremiumManager.getInstance().hasLicense();
                // isFontsEnabled still reads the old fontsState at this point, so the comparison
                // is against the previous state; for example, fonts that were available and are
                // still available, with an unchanged license, cause no rebuild.
                if (enabled == isFontsEnabled() && licensed == hasLicense) {
                    return;
                }

                fontsState = selection;
                OfficePreferences.this.hasLicense = licensed;

                if (OfficePreferences.this.getActivity() != null) {
                    try {
                        refreshBase();
                        setDivider((Drawable) null);
                        setDividerHeight(0);
                    } catch (Throwable e) {
                        // ignored
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * False while no fonts have been loaded yet.
     */
    private boolean isFontsEnabled() {
        return fontsState != null && fontsState.isAvailable();
    }

    /**
     * Opens the file-browser help page only when help is enabled in the app config.
     */
    public static void showHelpIfAvailable(Activity activity) {
        if (!AppConfig.isHelpEnabled()) {
            return;
        }

        openFileBrowserHelp(activity);
    }

    private static void openFileBrowserHelp(final Activity activity) {
        // The page URL comes from HelpUrls for the FileBrowser.html page.
        ActivityUtils.openUrl(activity, HelpUrls.getUrl("FileBrowser.html"), R.string.unable_to_open_url);
    }

    /**
     * Compares the stored "package/id" default with each descriptor. For example, package "a.b"
     * and id "x" build "a.b/x", and a match returns that index. A stored value that matches
     * nothing gives -1, and when nothing is stored the choice is left to
     * DictionaryConfiguration.getDefaultIndex.
     */
    public static int getDefaultDictionaryIndex(ArrayList<DictionaryConfiguration.DictionaryDescriptor> array) {
        assert array != null;
        String defaultDictionary = PreferenceFactory.get("office_preferences").getString("pref_default_dictionary", null);
        StringBuilder sb = new StringBuilder();
        if (defaultDictionary != null) {
            final int len = array.size();
            for (int i = 0; i < len; i++) {
                DictionaryConfiguration.DictionaryDescriptor desc = array.get(i);
                sb.append(desc._package);
                sb.append('/');
                sb.append(desc._id);
                if (defaultDictionary.equals(sb.toString())) {
                    return i;
                }
                // The builder is reused for every descriptor, so it is cleared after each
                // comparison.
                sb.setLength(0);
            }
            return -1;
        } else {
            return DictionaryConfiguration.getDefaultIndex(array);
        }
    }

    /**
     * Stores the default as "package/id"; apply writes it asynchronously.
     */
    public static void setDefaultDictionary(String p) {
        PreferenceFactory factory = PreferenceFactory.get("office_preferences");
        factory.edit().putString("pref_default_dictionary", p).apply();
    }

    /**
     * Shows the promo only when an English dictionary URL is configured.
     */
    public static void showDictionaryAd(Activity context, String analyticsName) {
        String url = AppConfig.getEnglishDictionaryUrl();
        if (url != null) {
            DialogUtils.showDictionaryPromo(context, context.getString(R.string.dict_of_english_name), url, analyticsName);
        }
    }

    /**
     * Clears the list preference's dialog builder after a choice has been handled.
     */
    private void clearDictionaryListener() {
        if (dictionaryPreference != null) {
            dictionaryPreference.dialogBuilder = null;
        }
    }

    // DictionaryConfiguration.DictionaryListener:
    @Override
    public final void onDictionariesFound(ArrayList<DictionaryConfiguration.DictionaryDescriptor> options) {
        // Results can arrive after the fragment has been detached, and are then dropped.
        if (isDetached()) {
            return;
        }

        int pos;

        if (options == null) {
            options = new ArrayList<>(2);
            pos = 0;
        } else {
            final ArrayList<DictionaryConfiguration.DictionaryDescriptor> arr = options;
            if (getDefaultDictionaryIndex(arr) != -1) {
                arr.add(0, new DictionaryConfiguration.DictionaryDescriptor(null, null, AppContext.get().getString(R.string.always_ask),
                                                                            R.drawable.always_ask));
            }
            pos = 1;
        }

        String eedVersion = AppConfig.getEnglishDictionaryUrl();
        if (eedVersion != null) {
            // If the package ending in .office is listed, its display name is replaced; if it is
            // installed but not listed, it is inserted at the very top.
            int i = DictionaryConfiguration.findIndexByPackage(options,
                    "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office");
            if (i != -1) {
                DictionaryConfiguration.DictionaryDescriptor desc = options.get(i);
                desc._name = AppContext.get().getString(R.string.office_dict_of_english_name);
            }
            if (i == -1 && DictionaryConfiguration.isPackageInstalled(
                    "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office")) {
                options.add(0, new DictionaryConfiguration.DictionaryDescriptor(
                        "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office", "",
                        AppContext.get().getString(R.string.office_dict_of_english_name),
                        R.drawable.dict_of_english_icon));
            }

            // When the package without that suffix is not listed, it is inserted at the insert
            // position if installed. If it is not installed and the .office package is not listed
            // either, an entry with id showAd is inserted there instead, and onPreferenceChange
            // turns choosing it into the promo.
            i = DictionaryConfiguration.findIndexByPackage(options, "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish");
            if (i == -1) {
                if (DictionaryConfiguration.isPackageInstalled("com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish")) {
                    options.add(pos, new DictionaryConfiguration.DictionaryDescriptor(
                            "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish", "",
                            AppContext.get().getString(R.string.dict_of_english_name),
                            R.drawable.dict_of_english_icon));
                } else {
                    i = DictionaryConfiguration.findIndexByPackage(options,
                            "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office");
                    if (i == -1) {
                        options.add(pos, new DictionaryConfiguration.DictionaryDescriptor(
                                "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish", "showAd",
                                AppContext.get().getString(R.string.dict_of_english_name),
                                R.drawable.dict_of_english_icon));
                    }
                }
            }
        }

        if (AppConfig.getDictionariesAdUrl() != null) {
            // The stored value becomes "com.fenlerel.office/dicts_ad", which onPreferenceChange
            // opens as a store link.
            options.add(new DictionaryConfiguration.DictionaryDescriptor("com.fenlerel.office", "dicts_ad",
                                                                         AppContext.get().getString(R.string.dictionary_link),
                                                                         R.drawable.dicts));
        }

        // The list must have been built earlier, since dictionaryPreference is only set when row
        // 29 is created.
        dictionaryPreference.setDictionaries(options);
    }

    /**
     * Adds a listener that acts once, on the first row attached. If the activity was started from
     * a notification, it either opens the upgrade screen and finishes when a counter-offer should
     * be shown, or scrolls to the highlightable switch that matches the highlight extra.
     */
    @Override
    public final RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = super.onCreateRecyclerView(inflater, container, savedInstanceState);

        RecyclerView.OnChildAttachStateChangeListener listener = new RecyclerView.OnChildAttachStateChangeListener() {

            // Cleared after the first attach, so later scrolls and re-attaches do nothing.
            boolean pending = true;

            @Override
            public final void onChildViewDetachedFromWindow(View view) {
            }

            @Override
            public final void onChildViewAttachedToWindow(View view) {
                if (pending) {
                    Activity activity = getActivity();

                    int settingToHighlight = -1;
                    boolean startedFromNotification = false;
                    if (activity != null) {
                        Intent i = activity.getIntent();
                        Bundle extras = i.getExtras();
                        if (extras != null) {
                            startedFromNotification = extras.getBoolean("started_from_notification");
                            // -1, the default when the extra is missing, means nothing should be
                            // highlighted.
                            settingToHighlight = extras.getInt("highlight_item_extra", -1);
                        }
                    }

                    if (startedFromNotification && pending) {
                        boolean showCounterOffer = PremiumManager.getInstance().checkCounterOffer()
                                && PremiumManager.getInstance().shouldShowCounterOffer();
                        if (showCounterOffer) {
                            GoPremium.start(activity);
                            activity.finish();
                            pending = false;
                            return;
                        }

                        if (settingToHighlight != -1) {
                            int adapterPos = -1;
                            // Scans every adapter position; a failure reading one row is reported
                            // and the scan moves on to the next.
                            int settingsCount = recyclerView.getAdapter().getItemCount();
                            for (int i = 0; i < settingsCount; ++i) {
                                try {
                                    Preference p = ((android.support.v7.preference.PreferenceGroupAdapter) recyclerView.getAdapter()).getItem(i);
                                    if (p instanceof PreferencesFragment.Highlightable) {
                                        // A highlightable row matches when its highlightColor
                                        // field equals the extra's value.
                                        if (((PreferencesFragment.HighlightableSwitchButtonPreference) p).highlightColor == settingToHighlight) {
                                            adapterPos = i;
                                            break;
                                        }
                                    }
                                } catch (Throwable t) {
                                    CrashReporter.report(t);
                                }
                            }

                            if (adapterPos != -1) {
                                recyclerView.smoothScrollToPosition(adapterPos);
                            }
                        }
                    }
                    pending = false;
                }
            }
        };
        view.addOnChildAttachStateChangeListener(listener);
        return view;
    }

    /**
     * Called when preferences change elsewhere; reloads fonts and rebuilds the list on the UI
     * thread, and needs an attached activity.
     */
    @Override
    public final void onPreferencesUpdated() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshFontsState();
            }
        });
    }

    /**
     * Settings and HelpFeedback choose the rows this class builds; Spell and Proofing are the
     * modes passed to the dialog fragments opened by rows 28 and 33.
     */
    public enum PreferencesMode {
        Settings, HelpFeedback, Spell, Ude, Spell_dicts, Proofing
    }
}

/*
 * Builds the ordered list of entries shown in the app's navigation drawer and keeps the state that
 * decides which optional entries appear. The constructor adds the extra entry handlers, caches
 * whether the "our apps" section is enabled, re-runs updatePremiumEntry whenever remote config
 * loads, and on KDDI builds starts loading exchange entries. createNavigationEntries puts the
 * sections in order: the account or local header, the cached premium entry, opened documents from
 * getOpenedEntries, fixed destinations, then promo entries chosen by feature flags.
 * updatePremiumEntry rebuilds the cached premium entry and monetization flag that the next build
 * reads, and NavigationDrawerAdapter adds a share action to shareable rows.
 */
package com.dalnevia.office.files;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mb.login.LoginManager2;
import com.mb.mon.MonetizationUtils;
import com.mb.mon.OurAppsLoader;
import com.fenlerel.ads.AdPromo;
import com.fenlerel.android.AppContext;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.prefs.PreferenceFactory;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.config.RemoteConfig;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.fab.BottomPickerOfficeActivity;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.NavigationHeaderCallback;
import com.dalnevia.libfilemng.drawer.DrawerAdapter;
import com.dalnevia.libfilemng.drawer.DrawerController;
import com.dalnevia.libfilemng.drawer.DrawerEntryHandler;
import com.dalnevia.libfilemng.drawer.DrawerListener;
import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.libfilemng.entry.DrawerTopHeaderEntry;
import com.dalnevia.libfilemng.entry.ExchangeEntryLoader;
import com.dalnevia.libfilemng.entry.ShareableEntry;
import com.dalnevia.libfilemng.entry.SideBarEmptyEntry;
import com.dalnevia.libfilemng.entry.SideBarHeaderEntry;
import com.dalnevia.libfilemng.entry.SideBarTextHeaderEntry;
import com.dalnevia.libfilemng.entry.SpecialEntry;
import com.dalnevia.libfilemng.entry.badge.BadgeEntry;
import com.dalnevia.libfilemng.fragment.base.EntryAdapter;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;
import com.dalnevia.office.AppInstallInfo;
import com.dalnevia.office.BuildInfo;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fragment.invites.InvitesFragment;
import com.dalnevia.office.fragment.msgcenter.MessageCenterController;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.recentFiles.RecentFilesSync;
import com.dalnevia.office.settings.flags.AppConfig;
import com.dalnevia.office.ui.MoreLessEntry;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NavigationDrawer extends DrawerController {
    /**
     * Non-null only on KDDI builds; createNavigationEntries dereferences it only behind the same
     * isKddiBuild check.
     */
    public final ExchangeEntryLoader exchangeEntries;
    private AdPromo adPromo = null;
    /**
     * Set in the constructor and again at the end of updatePremiumEntry; when true the "our apps"
     * entry is added and the individual app promos at the end of the list are skipped.
     */
    private boolean monetizationEnabled = false;
    /**
     * When false the exchange section shows only its toggle entry; this class only reads the flag.
     */
    boolean exchangeExpanded = false;
    /**
     * Built by updatePremiumEntry; null means no upgrade or add-ons entry is placed under the top
     * header.
     */
    private IListEntry premiumEntry = null;

    /**
     * Read by getOpenedEntries to choose between the full list with a "less" toggle and the first
     * three with a "more" toggle.
     */
    boolean templatesExpanded = false;

    /**
     * The handlers passed in are appended after the OfficeDrawerEntryHandler given to the
     * superclass.
     */
    public NavigationDrawer(Activity activity, DrawerEntryHandler... users) {
        super(activity, new OfficeDrawerEntryHandler());
        for (DrawerEntryHandler handler : users) {
            entryHandlers.add(handler);
        }
        monetizationEnabled = OurAppsLoader.isOurAppsEnabled();
        RemoteConfig.addOnLoadedListener(this::updatePremiumEntry);
        // Returning here makes each path assign the final exchangeEntries field exactly once; on
        // KDDI builds loading starts immediately.
        if (VersionCompatibilityUtils.isKddiBuild()) {
            this.exchangeEntries = new ExchangeEntryLoader(this);
            this.exchangeEntries.load();
            return;
        }
        this.exchangeEntries = null;
    }

    /**
     * Turns the currently opened documents into drawer entries, sorted by order and then name. Up
     * to three are returned as they are; with more, templatesExpanded decides the shape. For
     * example, five entries collapsed give the first three plus a "2 more" toggle, and five
     * expanded give all five plus a "less" toggle.
     */
    private List<? extends IListEntry> getOpenedEntries() {
        List<OpenedEntryInfo> openedEntries = AppInstallInfo.getOpenedDocuments();
        List<IListEntry> templates = new ArrayList(openedEntries.size());
        // With no opened documents, the "ACTIVE_PROCESS" preferences are cleared.
        if (openedEntries.size() == 0) {
            boolean logsOn = DebugFlags.ANDROID_N_ACTIVE_WINDOW_LOGS.on;
            SharedPreferences.Editor winSP = PreferenceFactory.getPreferences("ACTIVE_PROCESS").edit();
            winSP.clear();
            winSP.apply();
        }
        for (OpenedEntryInfo oei : openedEntries) {
            String name = oei.name;
            templates.add(new SpecialEntry(name, oei.iconResId, Uri.parse("opened://" + oei.entryId), null, R.layout.navigation_drawer_list_item));
        }
        Collections.sort(templates, new Comparator<IListEntry>() {
            @Override
            public int compare(IListEntry lhs, IListEntry rhs) {
                // Entries with equal order fall back to comparing names, so the sort is stable
                // across rebuilds.
                if (lhs.getOrder() != rhs.getOrder()) {
                    return lhs.getOrder() - rhs.getOrder();
                }
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        // Three or fewer entries need no toggle.
        if (templates.size() <= 3) {
            return templates;
        }
        if (this.templatesExpanded) {
            templates.add(new MoreLessEntry(false, activity.getString(R.string.fb_templates_header_less)));
            return templates;
        }
        // Collapsed: keep the first three entries and replace the rest with a "more" entry
        List<IListEntry> resultEntries = new ArrayList(4);
        // The remainder is copied before clearing because the subList is a live view; only its
        // size is used, for the count in the "more" label.
        List<IListEntry> restEntries = new ArrayList(templates.subList(3, templates.size()));
        // Clearing the subList view truncates templates itself to its first three entries.
        templates.subList(3, templates.size()).clear();
        resultEntries.addAll(templates);
        // The plural string receives the number of hidden entries both as the quantity and as the
        // format argument.
        resultEntries.add(new MoreLessEntry(true, AppContext.get().getResources().getQuantityString(R.plurals.x_more, restEntries.size(), new Object[]{Integer.valueOf(restEntries.size())})));
        return resultEntries;
    }

    /**
     * Assembles the full drawer list from scratch on each call, so it reflects flags and cached
     * fields as they are at that moment. Separator entries are added only between non-empty
     * sections, and a trailing empty entry closes the list.
     */
    @Override
    @TargetApi(19)
    public final List<IListEntry> createNavigationEntries(NavigationHeaderCallback drawerMoved) {
        List<IListEntry> destinations = new ArrayList();
        IListEntry cloudUserEntry = LoginManager2.get(this.activity).getAccountEntry();
        AppLogger.log(3, "createNavigationEntries", "IListEntry:" + cloudUserEntry);
        // The account entry heads the list only when one exists and the cloud header is enabled;
        // otherwise a local header is used, and the callback is told which header is shown.
        if (cloudUserEntry != null && AnalyticsTracker.isCloudHeaderEnabled()) {
            AppLogger.log(3, "createNavigationEntries", "e!=null IListEntry:" + cloudUserEntry);
            drawerMoved.setAccountHeaderShown(true);
        } else {
            cloudUserEntry = new DrawerTopHeaderEntry(this.activity.getString(R.string.navigation_header_local));
            AppLogger.log(3, "createNavigationEntries", "e=null IListEntry:" + cloudUserEntry);
            drawerMoved.setAccountHeaderShown(false);
        }
        destinations.add(cloudUserEntry);
        destinations.add(new SideBarEmptyEntry());
        // A header is still owed after the premium entry unless the opened entries section adds one
        boolean extraHeader = false;
        // Uses the entry cached by the last updatePremiumEntry call, so it is not recomputed here.
        if (this.premiumEntry != null) {
            destinations.add(this.premiumEntry);
            extraHeader = true;
        }
        List<? extends IListEntry> entries = getOpenedEntries();
        // With a premium entry and opened documents, the order is separator, text header,
        // documents, separator. With only the premium entry, the single separator is added by the
        // later check instead.
        if (!entries.isEmpty()) {
            if (extraHeader) {
                destinations.add(new SideBarHeaderEntry());
            }
            destinations.add(new SideBarTextHeaderEntry(this.activity.getString(R.string.switch_to_menu_header)));
            destinations.addAll(entries);
            destinations.add(new SideBarHeaderEntry());
            extraHeader = false;
        }
        if (extraHeader) {
            destinations.add(new SideBarHeaderEntry());
        }
        if (AppConfig.isHomeEntryEnabled()) {
            destinations.add(new SpecialEntry(this.activity.getString(R.string.home), R.drawable.ic_home_grey600_24dp, IListEntry.HOME_URI, null, R.layout.navigation_drawer_list_item));
        }
        // The cloud, home-browser and chats entries are skipped only when the host is
        // HomeBrowserActivity and the cloud root is in use.
        if (!(this.activity instanceof HomeBrowserActivity) || !CollaborationSettings.useCloudRoot()) {
            if (CollaborationSettings.isCloudEnabled() && !BuildInfo.isEnabled("SupportOfficeSuiteNow")) {
                // Called before the entry is built, because the entry reads the inherited
                // cloudDescription field.
                updateCloudState(false);
                // Points at the shared cloud root when it is enabled, otherwise at the root of the
                // logged-in account's id.
                Uri mscUri = CollaborationSettings.useCloudRoot() ? IListEntry.CLOUD_ROOT_URI : CloudAccountUtils.getAccountRootUri(LoginManager2.get(AppContext.get()).getAccountId());
                IListEntry entry = new SpecialEntry(this.activity.getString(R.string.fenlerel_cloud_title_fc), FileEntryFactory.getCloudIcon(), mscUri, cloudDescription, R.layout.navigation_drawer_list_description_item);
                destinations.add(entry);
            }
            destinations.add(new SpecialEntry(this.activity.getString(R.string.home), R.drawable.ic_home_grey600_24dp, IListEntry.HOME_BROWSER_URI, null, R.layout.navigation_drawer_list_item));
            if (CollaborationSettings.isChatsEnabled()) {
                destinations.add(new BadgeEntry(this.activity.getString(R.string.chats_fragment_title), R.drawable.ic_chats, IListEntry.CHATS_URI, R.layout.navigation_drawer_list_item, 0));
            }
        }
        destinations.add(new SpecialEntry(this.activity.getString(R.string.create_document_menu), R.drawable.ic_add_circle_outline_grey600_24dp, IListEntry.CREATE_DOCUMENT_URI, null, R.layout.navigation_drawer_list_item));
        destinations.add(new SpecialEntry(this.activity.getString(R.string.open), R.drawable.ic_folder_grey600_24dp, IListEntry.OPEN_URI, null, R.layout.navigation_drawer_list_item));
        // The toggle entry gets !exchangeExpanded, so a collapsed section offers to expand; the
        // loaded entries are appended only when expanded and non-null.
        if (VersionCompatibilityUtils.isKddiBuild() && this.exchangeEntries.hasEntries()) {
            destinations.add(new SideBarHeaderEntry());
            destinations.add(new MoreLessEntry(!this.exchangeExpanded, this.activity.getString(R.string.kddi_user_excahnge), DialogUtils.getDrawable(R.drawable.logo_pro), IListEntry.EXCHANGE_URI));
            if (this.exchangeExpanded) {
                List<SpecialEntry> exchangeEntriesList = this.exchangeEntries.getEntries();
                if (exchangeEntriesList != null) {
                    destinations.addAll(exchangeEntriesList);
                }
            }
        }
        destinations.add(new SideBarHeaderEntry());
        if (MonetizationUtils.isWindowsAdEnabled()) {
            BaseEntry windowsEntry = new SpecialEntry(this.activity.getString(R.string.windows_os_ad_nd_title), DialogUtils.getDrawable(R.drawable.ic_nd_windows), Uri.parse("windows://"));
            // The Windows promo uses the multiline row layout instead of the standard one.
            windowsEntry._layoutResId = R.layout.navigation_drawer_list_item_multiline;
            destinations.add(windowsEntry);
        }
        if (this.monetizationEnabled) {
            BaseEntry ourApps = new SpecialEntry(this.activity.getString(com.dalnevia.libfilemng.R.string.apps_promo_feature_title), OurAppsLoader.getBadge(), IListEntry.OUR_APPS_URI);
            ourApps._layoutResId = R.layout.navigation_drawer_list_item;
            destinations.add(ourApps);
        }
        // A separator closes the monetization block when our apps or an ad promo is present.
        if (this.monetizationEnabled || this.adPromo != null) {
            destinations.add(new SideBarHeaderEntry());
        }
        if (AnalyticsTracker.isMessageCenterEnabled()) {
            // The badge shows the message center's unread count at the time the list is built.
            destinations.add(new BadgeEntry(this.activity.getString(R.string.message_center_title), R.drawable.ic_nd_messages, IListEntry.MESSAGE_CENTER_URI, R.layout.navigation_drawer_list_item, MessageCenterController.getInstance().getUnreadMessagesCount()));
        }
        AnalyticsTracker.refreshConfig();
        String appGalleryTitle = this.activity.getString(R.string.help_and_feedback);
        destinations.add(new SpecialEntry(appGalleryTitle, R.drawable.ic_help_grey600_24dp, IListEntry.HELP_FEEDBACK_URI, null, R.layout.navigation_drawer_list_item));
        destinations.add(new SpecialEntry(this.activity.getString(R.string.settings), R.drawable.ic_settings_grey600_24dp, IListEntry.SETTINGS_URI, null, R.layout.navigation_drawer_list_item));
        // App promos appear only when our apps is off and promos are not disabled. fcHeader makes
        // sure the separator and "apps" header are added once, before the first enabled promo. For
        // example, with only AquaMail and PDF scanner enabled, the header pair precedes AquaMail
        // and nothing extra precedes the PDF scanner.
        if (!this.monetizationEnabled && !MonetizationUtils.isPromoDisabled()) {
            boolean fcHeader = true;
            if (MonetizationUtils.isFileCommanderPromoEnabled()) {
                destinations.add(new SideBarHeaderEntry());
                destinations.add(new SideBarTextHeaderEntry(this.activity.getString(R.string.apps_promo_feature_title)));
                fcHeader = false;
                appGalleryTitle = this.activity.getString(R.string.navigation_drawer_filecommander);
                Uri fcUri = Uri.parse("offer_app://" + BottomPickerOfficeActivity.FILE_COMMANDER_PACKAGE);
                SpecialEntry fcEntry = new SpecialEntry(appGalleryTitle, R.drawable.nd_filecommander, fcUri, null, R.layout.navigation_drawer_list_item);
                destinations.add(fcEntry);
            }
            if (MonetizationUtils.isAquaMailPromoEnabled()) {
                if (fcHeader) {
                    destinations.add(new SideBarHeaderEntry());
                    destinations.add(new SideBarTextHeaderEntry(this.activity.getString(R.string.apps_promo_feature_title)));
                    fcHeader = false;
                }
                String aquaMailTitle = this.activity.getString(R.string.navigation_drawer_aquamail);
                Uri aquaMialUri = Uri.parse("offer_app://" + BottomPickerOfficeActivity.AQUA_MAIL_PACKAGE);
                SpecialEntry aquaMailPromoEntry = new SpecialEntry(aquaMailTitle, R.drawable.aquamail_drawer, aquaMialUri, null, R.layout.navigation_drawer_list_item);
                destinations.add(aquaMailPromoEntry);
            }
            if (MonetizationUtils.isUbReaderPromoEnabled()) {
                if (fcHeader) {
                    destinations.add(new SideBarHeaderEntry());
                    destinations.add(new SideBarTextHeaderEntry(this.activity.getString(R.string.apps_promo_feature_title)));
                    fcHeader = false;
                }
                String ubTitle = this.activity.getString(R.string.navigation_drawer_ubreader);
                Uri uBReaderUri = Uri.parse("offer_app://" + BottomPickerOfficeActivity.UB_READER_PACKAGE);
                SpecialEntry ubEntry = new SpecialEntry(ubTitle, R.drawable.ubreader_drawer, uBReaderUri, null, R.layout.navigation_drawer_list_item);
                destinations.add(ubEntry);
            }
            if (MonetizationUtils.isPdfScannerPromoEnabled()) {
                if (fcHeader) {
                    destinations.add(new SideBarHeaderEntry());
                    destinations.add(new SideBarTextHeaderEntry(this.activity.getString(R.string.apps_promo_feature_title)));
                    fcHeader = false;
                }
                SpecialEntry pdfScanner = new SpecialEntry(this.activity.getString(R.string.navigation_drawer_pdf_scanner), R.drawable.quickpdf_drawer, Uri.parse("offer_app://" + BottomPickerOfficeActivity.PDF_SCANNER_PACKAGE), null, R.layout.navigation_drawer_list_item);
                destinations.add(pdfScanner);
            }
            if (MonetizationUtils.isOxfordDictionaryPromoEnabled()) {
                // This is the last promo, so fcHeader is not reset afterwards.
                if (fcHeader) {
                    destinations.add(new SideBarHeaderEntry());
                    destinations.add(new SideBarTextHeaderEntry(this.activity.getString(R.string.apps_promo_feature_title)));
                }
                SpecialEntry oxfordDictionaryEntry = new SpecialEntry(this.activity.getString(R.string.navigation_drawer_oxford_dictionary), R.drawable.dictionary_drawer, Uri.parse("offer_app://" + BottomPickerOfficeActivity.OXFORD_DICTIONARY_PACKAGE), null, R.layout.navigation_drawer_list_item);
                destinations.add(oxfordDictionaryEntry);
            }
        }
        destinations.add(new SideBarEmptyEntry());
        return destinations;
    }

    @Override
    public final void refresh() {
        super.refresh();
        super.updatePremiumEntry();
        updateCloudState(true);
        OurAppsLoader.updateBadges();
    }

    @Override
    public final void updatePremiumEntry() {
        String title = null;
        int iconRes = 0;
        boolean isGone = true;
        Uri uri = null;
        if (PremiumManager.getInstance().getLicense().canUpgradeToPremium()) {
            title = this.activity.getString(R.string.go_premium_popup_title);
            iconRes = R.drawable.ic_premium_bow;
            uri = Uri.parse("go_premium://");
            isGone = false;
        } else if (PremiumManager.getInstance().getLicense().canUpgradeToPro()) {
            // The go_upgrade string is formatted with the localized "pro" label as its argument.
            title = String.format(this.activity.getString(R.string.go_upgrade), new Object[]{this.activity.getString(R.string.pro)});
            iconRes = R.drawable.ic_nd_pro;
            uri = Uri.parse("go_premium://");
            isGone = false;
        } else if (!PreferenceFactory.getPreferences("filebrowser_settings").getBoolean("hideGoPremiumInHomeScreen", false) && FeaturesCheck.canOpenAddOnsActivity()) {
            title = this.activity.getString(R.string.add_ons_menu_item);
            iconRes = R.drawable.ic_nd_addons;
            uri = Uri.parse("addons://");
            isGone = false;
        }
        if (isGone) {
            this.premiumEntry = null;
        } else {
            this.premiumEntry = new SpecialEntry(title, iconRes, uri, null, R.layout.navigation_drawer_list_item);
        }
        super.updatePremiumEntry();
        OurAppsLoader.updateBadges();
        this.monetizationEnabled = OurAppsLoader.isOurAppsEnabled();
    }

    @Override
    public final void clearRecent() {
        // Delegates directly to RecentFilesSync with both flags false.
        RecentFilesSync.sync(false, false);
    }

    @Override
    public final EntryAdapter createAdapter() {
        return new NavigationDrawerAdapter(this);
    }

    public static final class OpenedEntryInfo {
        public String name;
        public int iconResId;
        public int entryId;
    }

    /**
     * Adds an invite share action on top of the standard drawer row binding.
     */
    public static final class NavigationDrawerAdapter extends DrawerAdapter {
        private DrawerListener shareListener;

        public NavigationDrawerAdapter(DrawerController header) {
            super(header);
            // Captures the controller's drawerListener once, at construction; the share click
            // later uses it to close the drawer.
            this.shareListener = header.drawerListener;
        }

        @Override
        public final void bindItem(EntryViewHolder h, int i) {
            super.bindItem(h, i);
            // The share icon is shown and wired only for ShareableEntry rows whose layout has the
            // icon and only while an invite link is available; other rows are left as the
            // superclass bound them.
            if (h.entry instanceof ShareableEntry) {
                View share = h.itemView.findViewById(R.id.navigation_drawer_share_icon);
                if (share != null && InvitesFragment.isInviteLinkAvailable()) {
                    ViewUtils.show(share);
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // The drawer is closed before the invites screen is launched from the
                            // clicked view's context.
                            NavigationDrawerAdapter.this.shareListener.closeDrawer();
                            InvitesFragment.launchFullScreen(v.getContext());
                        }
                    });
                }
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Routes RecyclerView binding through bindItem; the cast assumes every holder this
            // adapter creates is an EntryViewHolder.
            bindItem((EntryViewHolder) holder, position);
        }
    }
}

/*
 * Shows the home screen's list of recently opened files and bookmarked favorites, in either list
 * or grid form, with shortcut tiles for creating each document type. A loader delivers listings to
 * onListingLoaded, which turns them into header and entry items for whichever adapter is
 * installed. Broadcasts about sync, recents and bookmark changes, menu actions, swipe-to-refresh
 * and onHiddenChanged all lead to reloadRecents or syncRecents, which reload the list. The
 * adapters share one static map of header expand/collapse states, so that state survives a switch
 * between list and grid and a rebuild of the view. The view mode is stored in a private
 * preferences file.
 */
package com.dalnevia.office.fragment.recentfiles;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mb.android.ads.AdContainerFB;
import com.mb.android.ads.AdHost;
import com.mb.android.ads.AdLogicFactory;
import com.mb.login.LoginManager2;
import com.mb.login.LoginPrefs;
import com.mb.mon.MonetizationUtils;
import com.mb.mon.OurAppsFragment;
import com.mb.mon.OurAppsLoader;
import com.fenlerel.android.AppContext;
import com.dalnevia.office.settings.FeatureFlags;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.registration2.SerialNumber2Office;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.util.DensityUtils;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.CustomRecyclerView;
import com.dalnevia.android.ui.SwipeRefreshLayout;
import com.dalnevia.android.ui.SwipeRefreshScrollListener;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.menu.MenuUtils;
import com.dalnevia.android.ui.recyclerview.AdapterItem;
import com.dalnevia.android.ui.recyclerview.CustomGridLayoutManager;
import com.dalnevia.android.ui.recyclerview.CustomLinearLayoutManager;
import com.dalnevia.android.ui.recyclerview.FileBrowserAdapter;
import com.dalnevia.android.ui.recyclerview.FileBrowserEntryItem;
import com.dalnevia.android.ui.recyclerview.FileBrowserHeaderItem;
import com.dalnevia.android.ui.recyclerview.FileBrowserItem;
import com.dalnevia.android.ui.recyclerview.FileBrowserTopItem;
import com.dalnevia.android.ui.recyclerview.KeyboardAwareLayoutManager;
import com.dalnevia.android.ui.recyclerview.KeyboardNavigation;
import com.dalnevia.android.ui.recyclerview.StickyHeaderProvider;
import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.libfilemng.entry.SyncEntry;
import com.dalnevia.libfilemng.fragment.FabConfig;
import com.dalnevia.libfilemng.fragment.FabConfigProvider;
import com.dalnevia.libfilemng.fragment.FragmentContainer;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BaseFileProvider;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirViewMode;
import com.dalnevia.libfilemng.fragment.chooser.DirectoryChooserFragment;
import com.dalnevia.libfilemng.fragment.dialog.BaseDialogFragment;
import com.fenlerel.registration2.FeaturesCheck;
import com.dalnevia.libfilemng.fragment.versions.VersionsFragment;
import com.dalnevia.libfilemng.settings.LibSettings;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.FileSaver;
import com.dalnevia.office.GoPremium.GoPremium;
import com.dalnevia.office.Feature;
import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.chat.ShareLinkUtils;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fragment.LightweightFilesFragment;
import com.dalnevia.office.fragment.invites.InvitesFragment;
import com.dalnevia.office.fragment.main.OsHomeModuleModel;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.office.recentFiles.RecentFilesSync;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.analytics.AnalyticsEvent;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class OsHomeFragment extends LightweightFilesFragment
	implements View.OnClickListener,
	StickyHeaderProvider,
	KeyboardNavigation.Listener,
	BookmarkManager.BookmarkRemovedListener,
	BaseFileProvider.Listener,
	FabConfigProvider,
	BaseRecentFilesAdapter.EntryMenuListener, RecentFilesAdapter.Listener
{

	/**
	 * Current adapter contents. It is rebuilt as a new list on every loaded listing and handed to
	 * whichever adapter is active.
	 */
	private ArrayList<AdapterItem> items = new ArrayList<>();
	private FloatingActionButton fab;
	FileBrowserAdapter adapter;
	private CustomRecyclerView recyclerView;
	/**
	 * Starts as List. onAttach then replaces it with the stored mode, before onCreateView builds
	 * the matching adapter.
	 */
	private DirViewMode viewMode = DirViewMode.List;
	/**
	 * Number of grid columns, read from a resource in onCreateView and again in updateSpanCount,
	 * so it follows configuration changes. It is -1 until the view is first created.
	 */
	private int gridColumns = -1;
	private View noRecentFilesLayout;
	private RecentsUpdateReceiver updateReceiver;
	/**
	 * The popup for the entry that is currently open. It is non-null only while that popup is
	 * showing, which is how showEntryMenu makes sure only one menu is open at a time.
	 */
	private MenuPopupHelper entryMenu;
	private RecentFilesListLoader contentLoader;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Checked in onDestroyView: when true, the header is closed without animation before the view
	 * goes away.
	 */
	private boolean pendingHide = false;
	private FabConfig fabConfig;
	private View moduleEntries;
	private View fbBanderol;
	private View.OnLayoutChangeListener layoutChangeListener;
	/**
	 * Registered in onCreate for the recents-updated and bookmarks-updated actions, and removed in
	 * onDestroy. Any matching broadcast triggers a delayed reload of the list.
	 */
	private BroadcastReceiver updateReceiver2 = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context_, Intent intent)
		{
			reloadRecents();
		}
	};
	/**
	 * Static, so it is shared by every adapter this class creates and by later instances of the
	 * fragment. onCreateView and setViewMode hand it from adapter to adapter so that expanded or
	 * collapsed sections keep their state.
	 */
	private static Map<String, FileBrowserHeaderItem.State> headerStates;

	/**
	 * Asks the loader to reload about one second later, but only while a view exists. The isAdded
	 * check inside the runnable matters because the fragment may be detached during that delay.
	 * Ads are refreshed at once, without waiting for the delay.
	 */
	final void reloadRecents()
	{
		View view = getView();
		if (view == null)
		{
			return;
		}

		view.postDelayed(new Runnable()
		{
			@Override
			public final void run()
			{
				if (!isAdded())
				{
					return;
				}
				contentLoader.onContentChanged();
			}
		}, 999L);
		AdLogicFactory.updateAds(getActivity(), true);
	}

	/**
	 * Swaps in a new layout manager and a matching adapter, carrying the shared header states
	 * across. It installs the new adapter and gives it the items before releasing the old one. The
	 * chosen mode is then saved under the same preference key that onAttach reads, and the options
	 * menu is rebuilt so the toggle icon matches the new mode.
	 */
	private void setViewMode(DirViewMode viewMode_)
	{
		// The adapter receives the host only when the activity implements AdHost; otherwise it
		// gets null.
		AdHost h = null;
		FragmentActivity a = getActivity();
		if (a instanceof AdHost)
		{
			h = (AdHost) a;
		}

		FileBrowserAdapter newAdapter;
		if (viewMode_ == DirViewMode.List)
		{
			recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext(), this));
			newAdapter = new RecentFilesAdapter(this, items, this, this, this, h);
			AdLogicFactory.updateAds(a, true);
		}
		else
		{
			recyclerView.setLayoutManager(new CustomGridLayoutManager(getContext(), gridColumns, this));
			newAdapter = new GridRecentFilesAdapter(this, items, this, this, h);
			((BaseRecentFilesAdapter) newAdapter).setSpanCount(gridColumns);
			AdLogicFactory.updateAds(a, true);
		}
		newAdapter.contextMenuEnabled = isContextMenuAllowed();

		// Only a FileBrowserAdapter carries header states. When the old adapter is one, its map
		// becomes both the new adapter's and the static copy.
		RecyclerView.Adapter oldAdapter_ = recyclerView.getAdapter();
		if (oldAdapter_ != null && oldAdapter_ instanceof FileBrowserAdapter)
		{
			FileBrowserAdapter oldAdapter = (FileBrowserAdapter) oldAdapter_;
			newAdapter.headerStates = oldAdapter.headerStates;
			headerStates = newAdapter.headerStates;
		}

		recyclerView.setAdapter(newAdapter);
		newAdapter.setItems(items);
		// The old adapter is released only after the new one has been installed, so the view
		// always has an adapter.
		adapter.release();
		adapter = newAdapter;

		this.viewMode = viewMode_;
		DirViewMode.writeToPref(getContext().getSharedPreferences("com.dalnevia.office.RecentFilesPrefs", Context.MODE_PRIVATE), "setting_viewMode", viewMode);

		applyViewMode(viewMode, recyclerView);


		getActivity().invalidateOptionsMenu();
	}

	@Override
	public final void onBookmarksRemoved()
	{
		reloadRecents();
	}

	/**
	 * The menu is allowed unless the "hideContextMenu" argument is positive. A missing key reads
	 * as 0, which still allows it. It then also needs either file management or visible bookmarks.
	 * The arguments bundle must be set for this call.
	 */
	private boolean isContextMenuAllowed()
	{
		return getArguments().getInt("hideContextMenu") <= 0 && (MonetizationUtils.isFileManagementEnabled() ||
																 (LibSettings.isBookmarksEnabled() && FeaturesCheck.isVisible(FeaturesCheck.BOOKMARKS)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateSpanCount();
		// With no mail URL the mail tile stays hidden, and the other tiles get their fixed widths
		// again.
		if (TextUtils.isEmpty(MonetizationUtils.getMailUrl()))
		{
			layoutModuleEntries(moduleEntries);
		}

		View root = getView();
		if (root != null)
		{
			LinearLayout entryContainer = (LinearLayout) root.findViewById(R.id.module_entry_container);
			if (entryContainer != null)
			{
				ViewGroup.LayoutParams llp = entryContainer.getLayoutParams();

				// The container's width and height are always taken from dimension resources.
				// Existing layout params are changed in place; new ones are created only when none
				// are set.
				int w = AppContext.get().getResources().getDimensionPixelSize(R.dimen.home_fragment_module_entry_container_width);
				int h = AppContext.get().getResources().getDimensionPixelSize(R.dimen.home_fragment_module_entry_container_height);

				if (llp == null)
				{
					llp = new ViewGroup.LayoutParams(w, h);
				}
				else
				{
					llp.height = h;
					llp.width = w;
				}

				entryContainer.setLayoutParams(llp);
			}
		}

		applyViewMode(viewMode, recyclerView);
		AdLogicFactory.updateAds(getActivity(), true);

	}

	/**
	 * Re-reads the column count. A grid manager and its adapter both get that count, while a list
	 * adapter gets a span of 1. For example, if the resource gives 3 columns in grid mode, the
	 * GridLayoutManager and the adapter both get 3. Last, the adapter is told which layout manager
	 * is current.
	 */
	private void updateSpanCount()
	{
		gridColumns = getResources().getInteger(R.integer.fb_files_grid_columns);
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		if (lm instanceof GridLayoutManager)
		{
			GridLayoutManager glm = (GridLayoutManager) lm;
			glm.setSpanCount(gridColumns);
			if (recyclerView.getAdapter() instanceof BaseRecentFilesAdapter)
			{
				((BaseRecentFilesAdapter) recyclerView.getAdapter()).setSpanCount(gridColumns);
			}
		}
		else
		{
			if (recyclerView.getAdapter() instanceof BaseRecentFilesAdapter)
			{
				((BaseRecentFilesAdapter) recyclerView.getAdapter()).setSpanCount(1);
			}
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter instanceof FileBrowserAdapter)
		{
			FileBrowserAdapter a = (FileBrowserAdapter) adapter;
			a.setLayoutManager(lm);
		}
	}

	/**
	 * Hides the mail tile and gives each of the four document tiles a fixed width of 90 dp with
	 * full parent height. It does nothing for a null container, which is the case before the view
	 * is created.
	 */
	public static void layoutModuleEntries(View container)
	{
		if (container == null)
		{
			return;
		}

		container.findViewById(R.id.mail_entry).setVisibility(View.GONE);
		int width = DensityUtils.dpToPx(90.0f);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
		container.findViewById(R.id.document_entry).setLayoutParams(lp);
		container.findViewById(R.id.spreadsheet_entry).setLayoutParams(lp);
		container.findViewById(R.id.presentation_entry).setLayoutParams(lp);
		container.findViewById(R.id.pdf_entry).setLayoutParams(lp);
	}

	@Override
	public final boolean handleKeyEvent(int keyCode, KeyEvent event)
	{
		// Tab and Shift state go to a keyboard-aware layout manager first, so its focus search can
		// move forward or backward through the list.
		RecyclerView.LayoutManager layoutMgr = recyclerView.getLayoutManager();
		if (layoutMgr instanceof KeyboardAwareLayoutManager)
		{
			KeyboardAwareLayoutManager layoutMgr2 = (KeyboardAwareLayoutManager) layoutMgr;
			layoutMgr2.setTabPressed(keyCode == KeyEvent.KEYCODE_TAB);
			layoutMgr2.setShiftPressed(event.isShiftPressed());
		}

		// Space without Ctrl opens the entry popup for the focused row. It gives up (returns
		// false) when no child has focus, when the position is unknown, or when the row is a
		// header or the top item rather than an entry.
		if (keyCode == KeyEvent.KEYCODE_SPACE && !event.isCtrlPressed())
		{
			View focusedChild = recyclerView.getFocusedChild();
			if (focusedChild == null)
			{
				return false;
			}
			FileBrowserAdapter adapter = (FileBrowserAdapter) recyclerView.getAdapter();
			int position = recyclerView.getChildAdapterPosition(focusedChild);
			if (position < 0)
			{
				return false;
			}
			FileBrowserItem item = adapter.getItem(position);

			if (item == null)
			{
				return false;
			}

			if (!(item instanceof FileBrowserEntryItem))
			{
				return false;
			}

			// The popup is anchored to the row's overflow button when the row has one, and to the
			// row itself otherwise.
			View entryMenu = focusedChild.findViewById(R.id.entry_item_menu);
			if (entryMenu == null)
			{
				entryMenu = focusedChild;
			}

			showEntryMenu(((FileBrowserEntryItem) item), entryMenu);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MOVE_HOME)
		{
			recyclerView.scrollToPosition(0);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MOVE_END)
		{
			// Scrolls to the last item, then goes on to the superclass handler without returning
			// true.
			FileBrowserAdapter adapter = (FileBrowserAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				recyclerView.scrollToPosition(adapter.getItemCount() - 1);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_PAGE_UP)
		{
			super.scrollPage(recyclerView, true);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN)
		{
			super.scrollPage(recyclerView, false);
			return true;
		}
		else if (DialogUtils.isUpNavigation(event))
		{
			View view = recyclerView.focusSearch(View.FOCUS_UP);
			if (view != null && (fab == null || !view.hasFocus()))
			{
				view.requestFocusFromTouch();
			}
			else if (fab != null)
			{
				fab.requestFocusFromTouch();
			}
		}

		return super.handleKeyEvent(keyCode, event);
	}

	@Override
	protected final View getFabView()
	{
		return fab;
	}

	@Override
	protected final View getViewAboveList()
	{
		return recyclerView.focusSearch(View.FOCUS_UP);
	}

	@Override
	public final void refresh()
	{
		updateSpanCount();
		contentLoader.onContentChanged();
	}

	/**
	 * Turns a listing into adapter items. A null listing is ignored, and an error is shown instead
	 * of changing the list.
	 */
	@Override
	public final void onListingLoaded(DirListing listing)
	{
		if (listing == null)
		{
			return;
		}

		if (listing.error != null)
		{
			UiUtils.showError(listing.error);
			return;
		}

		long d = System.currentTimeMillis();
		List<IListEntry> entries_ = listing.entries;
		String expand = getString(R.string.fb_templates_header_more);
		String collapse = getString(R.string.fb_templates_header_less);

		// A new list replaces the old one, so the adapter never sees a half-built list.
		items = new ArrayList<>();

		boolean favoritesHeaderAdded = false;
		boolean subHeaderAdded = false;
		// Each header is added only once, just before the first entry of its kind. Entries of a
		// kind that come later follow in listing order. For example, favorites A, B and a recent
		// file C give: top item, Favorites header, A, B, Last-opened header, C.
		for (int i = 0; i < entries_.size(); ++i)
		{
			IListEntry fileEntry = entries_.get(i);
			if (fileEntry instanceof FavoriteListEntry)
			{
				if (!favoritesHeaderAdded)
				{
					FileBrowserHeaderItem headerItem = new FileBrowserHeaderItem(
						getString(R.string.favorites), 0,
						expand, collapse);
					items.add(headerItem);
					favoritesHeaderAdded = true;
				}
			}
			else
			{
				if (!subHeaderAdded)
				{
					FileBrowserHeaderItem headerItem = new FileBrowserHeaderItem(
						getString(R.string.fb_subheader_last_opened), 0,
						expand, collapse);
					items.add(headerItem);
					subHeaderAdded = true;
				}
			}

			FileBrowserEntryItem entryItem = new FileBrowserEntryItem(fileEntry);
			items.add(entryItem);
		}

		// An empty listing shows the empty-state layout and the new-document tiles. Any other
		// listing puts the top item at index 0 and hides both.
		if (items.isEmpty())
		{
			ViewUtils.show(noRecentFilesLayout);
			moduleEntries.setVisibility(View.VISIBLE);
		}
		else
		{
			items.add(0, new FileBrowserTopItem(this));
			moduleEntries.setVisibility(View.GONE);
			ViewUtils.hide(noRecentFilesLayout);
		}



		// Updates whichever adapter is installed now, which may differ from the field if the view
		// mode changed.
		FileBrowserAdapter a = (FileBrowserAdapter) recyclerView.getAdapter();
		a.setItems(items);
		a.contextMenuEnabled = isContextMenuAllowed();

	}

	@Override
	public final List<LocationInfo> getLocations()
	{
		// This screen's location chain has a single element, the home URI.
		List<LocationInfo> list = new ArrayList<>(1);
		list.add(new LocationInfo(AppContext.get().getString(R.string.home), IListEntry.HOME_URI));
		return list;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fb_lightweight_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// The toggle shows the icon for the mode it would switch to: the grid icon while in list
		// mode, and the list icon while in grid mode.
		MenuItem switchView = menu.findItem(R.id.menu_switch_view_mode);
		if (switchView != null)
		{
			switchView.setVisible(true);
			switchView.setIcon(viewMode == DirViewMode.List ? R.drawable.ic_view_module_white_24dp : R.drawable.ic_view_list_white_24dp);
		}
		boolean canGoPremium = false;
		boolean canInvite = false;
		boolean canOurApps = false;

		MenuItem item = menu.findItem(R.id.menu_browse);
		if (item != null)
		{
			boolean visible = MonetizationUtils.isBrowseEnabled() && MonetizationUtils.isFileManagementEnabled();
			item.setVisible(visible);
		}

		// A remote setting chooses one action-bar item. At most one of premium, invite and apps
		// can be visible, and only when its own check also passes. "none" or any other value hides
		// all three.
		String actionToShow = MonetizationUtils.getActionBarItem();

		if ("go_premium".equalsIgnoreCase(actionToShow))
		{
			canGoPremium = PremiumManager.getCurrent().getFeatures().canUpgradeToPremium() && SerialNumber2Office.enableUpgradeOnActionBar();
		}
		else if ("invite_friends".equalsIgnoreCase(actionToShow))
		{
			canInvite = InvitesFragment.isInviteLinkAvailable();
		}
		else if ("our_apps".equalsIgnoreCase(actionToShow))
		{
			canOurApps = OurAppsLoader.isOurAppsEnabled();
			MenuItem oaItem = menu.findItem(R.id.our_apps_actionbar);
			if (oaItem != null && canOurApps)
			{
				oaItem.setIcon(OurAppsLoader.getToolbarBadge());
			}
		}
		else if ("none".equalsIgnoreCase(actionToShow))
		{
		}

		MenuUtils.setVisible(menu, R.id.go_premium, canGoPremium);
		MenuUtils.setVisible(menu, R.id.invite_friends_actionbar, canInvite);
		MenuUtils.setVisible(menu, R.id.our_apps_actionbar, canOurApps);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		AnalyticsEvent event = null;
		if (item.getItemId() == R.id.menu_clear_recent)
		{
			Activity a = getActivity();
			DialogUtils.showDialog(BaseDialogFragment.createConfirmDialog(
				a,
				R.string.clear_recents_title, a.getString(R.string.clear_recents_message), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface_, int i)
					{
						// Only the positive button clears. Clearing runs on a pool thread; a
						// failure is reported, and the reload is requested either way.
						if (i == DialogInterface.BUTTON_POSITIVE)
						{
							Executors.newCachedThreadPool().execute(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										RecentFilesClient.clear();
									}
									catch (Throwable e)
									{
										ErrorReporter.report(null, e, null);
									}

									reloadRecents();
								}
							});
						}
					}
				}));
		}
		else if (item.getItemId() == R.id.menu_switch_view_mode)
		{
			// Switches to the other mode and tracks the switch.
			if (viewMode == DirViewMode.List)
			{
				AnalyticsTracker.trackEvent("FB", "toolbar", "switch_view_grid");
				setViewMode(DirViewMode.Grid);
			}
			else
			{
				AnalyticsTracker.trackEvent("FB", "toolbar", "switch_view_list");
				setViewMode(DirViewMode.List);
			}
		}
		else if (item.getItemId() == R.id.menu_browse && getActivity() instanceof FragmentContainer)
		{
			final FragmentActivity activity = getActivity();
			if (activity != null && !activity.isFinishing())
			{
				FileSaver.startBrowse(null, null, activity, 0);
			}
			return true;
		}
		else if (item.getItemId() == R.id.go_premium)
		{
			StatManager.track(StatArg.Category.ModuleType.PREM_UPGRADE, "recent_files_toolbar", "go_premium");
			event = Analytics.event(PremiumManager.get().getFeatures()
							  .getEventClickGoPremium()).param("clicked_by", "action_bar");
			GoPremium.start(ViewUtils.getActivity(getContext()), (Intent) null, (Feature) null, "Action bar");
		}
		else if (item.getItemId() == R.id.our_apps_actionbar)
		{
			if (OurAppsLoader.isTrackingEnabled())
			{
				event = Analytics.event("our_apps_icon_tapped").param("from", "Actionbar");
			}
			OurAppsFragment.start(getActivity());
		}
		else if (item.getItemId() == R.id.invite_friends_actionbar && InvitesFragment.isInviteLinkAvailable())
		{
			InvitesFragment.showInvitesDialog(getActivity());
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		if (event != null) event.send();
		return true;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		SharedPreferences pref = context.getSharedPreferences("com.dalnevia.office.RecentFilesPrefs", Context.MODE_PRIVATE);
		viewMode = DirViewMode.getFromPref(pref, "setting_viewMode", DirViewMode.List);
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		// When the fragment is shown again, the location chain is published to the container and a
		// sync is started. Hiding it does nothing here.
		if (!hidden)
		{
			container.updateLocations(getLocationChain(), this);
			syncRecents();
		}
	}

	/**
	 * Syncs preferences and recents only when logged in and online. In that case the refresh
	 * spinner keeps going until RecentsUpdateReceiver stops it. Otherwise the spinner stops at
	 * once and the list scrolls to the top.
	 */
	private void syncRecents()
	{
		if (LoginManager2.get((Context) null).isLoggedIn() && DialogUtils.isNetworkAvailable())
		{
			LoginPrefs.sync(true, false);
			RecentFilesSync.sync(false, false);
		}
		else
		{
			swipeRefresh.setRefreshing(false);
			recyclerView.scrollToPosition(0);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The empty-state layout stays hidden until a loaded listing shows it is empty.
		ViewUtils.hide(noRecentFilesLayout);

	}

	@Override
	public void onResume()
	{
		long t = System.currentTimeMillis();

		super.onResume();

		// A remote setting decides whether resuming triggers a sync. "AllUsers" always syncs,
		// "Premium" syncs only for premium users, and the default "Off" or any other value skips
		// it.
		String mode = RemoteConfig.getString("syncRecentsOnResume", "Off");
		if (mode.equals("AllUsers") || (mode.equals("Premium") && PremiumManager.get().isPremium()))
		{
			LoginPrefs.sync(false, false);
			RecentFilesSync.sync(false, false);
		}

		updateSpanCount();

		FragmentActivity a = getActivity();
		if (a instanceof FileBrowserActivity)
		{
			// Names the ad container's page, but only when the host is the file browser activity
			// and its ad layout has the matching type.
			View v = ((FileBrowserActivity) a).findViewById(com.dalnevia.libfilemng.R.id.ad_layout);
			if (v instanceof AdContainerFB)
			{
				AdContainerFB fb = (AdContainerFB) v;
				fb.setPage("RecentFiles");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container_, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fb_simple_fragment, container_, false);

		Context context = getContext();


		recyclerView = (CustomRecyclerView) v.findViewById(R.id.templates_view);
		gridColumns = getResources().getInteger(R.integer.fb_files_grid_columns);
		moduleEntries = v.findViewById(R.id.new_module_entries);

		// The tiles show while there are no items, matching the empty case in onListingLoaded.
		if (items == null || items.isEmpty())
		{
			moduleEntries.setVisibility(View.VISIBLE);
		}
		else
		{
			moduleEntries.setVisibility(View.GONE);
		}
		moduleEntries.findViewById(R.id.document_entry).setOnClickListener(this);
		moduleEntries.findViewById(R.id.spreadsheet_entry).setOnClickListener(this);
		moduleEntries.findViewById(R.id.presentation_entry).setOnClickListener(this);
		moduleEntries.findViewById(R.id.pdf_entry).setOnClickListener(this);

		// The mail tile gets a click listener only when a mail URL is configured. Otherwise it is
		// hidden by layoutModuleEntries.
		if (!TextUtils.isEmpty(MonetizationUtils.getMailUrl()))
		{
			moduleEntries.findViewById(R.id.mail_entry).setOnClickListener(this);
		}
		else
		{
			layoutModuleEntries(moduleEntries);
		}

		fbBanderol = v.findViewById(R.id.fb_banderol);

		AdHost h = null;
		FragmentActivity a = getActivity();
		if (a instanceof AdHost)
		{
			h = (AdHost) a;
		}
		LinearLayoutManager lm;
		// The adapter is picked by the mode read in onAttach. Only the grid adapter needs the
		// column count.
		if (viewMode == DirViewMode.List)
		{
			lm = new CustomLinearLayoutManager(getActivity(), this);
			adapter = new RecentFilesAdapter(this, items, this, this, this, h);
		}
		else
		{
			lm = new CustomGridLayoutManager(getContext(), gridColumns, this);
			adapter = new GridRecentFilesAdapter(this, items, this, this, h);
			((BaseRecentFilesAdapter) adapter).setSpanCount(gridColumns);
		}
		// The first adapter ever created supplies the shared header-state map. Every later
		// adapter, including those of new fragment instances, reuses it.
		if (headerStates != null)
		{
			adapter.headerStates = headerStates;
		}
		else
		{
			headerStates = adapter.headerStates;
		}

		recyclerView.setLayoutManager(lm);
		recyclerView.setAdapter(adapter);
		adapter.setItems(items);

		// A fresh TypedValue has data 0, so the theme colour lookups below pass style resource 0.
		// Each one falls back to colour 0 when the attribute is missing.
		TypedValue tv = new TypedValue();

		//pull to sync
		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_to_refresh_ms_connect);

		// With the flag off, the swipe layout is disabled. That also stops onRefreshStart from
		// starting a sync.
		final boolean pullToSyncEnabled = FeatureFlags.isPullToSyncEnabled();
		if (pullToSyncEnabled)
		{
			int colorAccent;
			{
				android.content.res.TypedArray r = getActivity().obtainStyledAttributes(tv.data, new int[]{com.dalnevia.libfilemng.R.attr.colorAccent});
				colorAccent = r.getColor(0, 0);
				r.recycle();
			}
			swipeRefresh.setColorSchemeColors(colorAccent);
			swipeRefresh.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public final void onRefresh()
				{
					syncRecents();

				}
			});
		}
		else
		{
			swipeRefresh.setEnabled(false);
		}

		fab = (FloatingActionButton) v.findViewById(R.id.fab_new);
		if (fab != null)
		{
			fab.setVisibility(View.VISIBLE);

			int colorAccent;
			{
				android.content.res.TypedArray r = getActivity().obtainStyledAttributes(tv.data, new int[]{R.attr.colorAccent});
				colorAccent = r.getColor(0, 0);
				r.recycle();
			}

			int colorPrimary;
			{
				android.content.res.TypedArray r = getActivity().obtainStyledAttributes(tv.data, new int[]{R.attr.colorPrimaryDark});
				colorPrimary = r.getColor(0, 0);
				r.recycle();
			}

			// A colour state list uses the first matching state set: pressed or focused get the
			// dark primary colour, and any other enabled state gets the accent.
			int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_focused},
				new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
				new int[]{android.R.attr.state_enabled}
			};
			int[] colors = new int[]{
				colorPrimary,
				colorPrimary,
				colorPrimary,
				colorAccent
			};
			ColorStateList fabColor = new ColorStateList(states, colors);
			fab.setBackgroundTintList(fabColor);
		}

		noRecentFilesLayout = v.findViewById(R.id.no_recent_files_layout);
		noRecentFilesLayout.findViewById(R.id.image_mountain).setVisibility(View.GONE);
		noRecentFilesLayout.findViewById(R.id.image_cactuses).setVisibility(View.GONE);
		((TextView) noRecentFilesLayout.findViewById(R.id.empty_list_message)).setText(R.string.fb_home_recent_files_msg);

		// The view mode is applied after the adapter and layout manager are installed. The layout
		// listener exists only on Lollipop and later, matching the removal in onClick.
		updateVisibility();
		applyViewMode(viewMode, recyclerView);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && recyclerView != null)
		{
			recyclerView.addOnLayoutChangeListener(getLayoutChangeListener());
		}

		// Passes nested scroll events to the swipe layout so that pulling at the top can start a
		// refresh.
		if (pullToSyncEnabled)
		{
			recyclerView.setGenericEventNestedScrollListener(new SwipeRefreshScrollListener(swipeRefresh));
		}

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The sync receiver is created and registered only once per instance. updateReceiver2 is
		// registered on every onCreate. Both are removed in onDestroy.
		if (updateReceiver == null)
		{
			updateReceiver = new RecentsUpdateReceiver();
			AppContext.addReceiver(updateReceiver, new IntentFilter(SyncEntry.getSyncAction()));
		}

		IntentFilter recentsFilter = new IntentFilter();
		recentsFilter.addAction("com.fenlerel.recents.updated");
		recentsFilter.addAction("com.fenlerel.bookmarks.updated");
		AppContext.addReceiver(updateReceiver2, recentsFilter);

		// The options menu is enabled here, and the soft keyboard is kept hidden on this screen.
		setHasOptionsMenu(true);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The action button is configured to open browsing, as onFabClick does.
		fabConfig = new FabConfig(true, 0, R.drawable.ic_fab_browse);
		fabEnabled = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// When loader 0 is already registered, no new list loader is created or attached.
		Loader<?> loader = getLoaderManager().getLoader(0);
		if (loader != null)
		{
			return;
		}

		contentLoader = new RecentFilesListLoader();
		contentLoader.setListener((BaseFileProvider.Listener) this);
		contentLoader.attach((Fragment) this);
	}

	@Override
	public void onDestroyView()
	{
		// A pending header hide is applied without animation, because the views are about to go
		// away.
		if (pendingHide)
		{
			toggleHeader(false, false);
		}
		AdLogicFactory.updateAds(getActivity(), true);
		// The adapter is released before super tears down the view.
		adapter.release();
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		// Destroys loader 0 and unregisters both receivers that onCreate registered.
		getLoaderManager().destroyLoader(0);
		AppContext.removeReceiver(updateReceiver2);
		AppContext.removeReceiver(updateReceiver);
		super.onDestroy();

	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		// The mail tile opens a specific mail app when that package is installed. Otherwise it
		// opens the configured mail URL in a new task, which is needed because the start uses the
		// application context rather than an activity.
		if (id == R.id.mail_entry)
		{
			if (DialogUtils.isPackageInstalled("org.kman.AquaMail"))
			{
				DialogUtils.launchPackage("org.kman.AquaMail");
				return;
			}

			Intent viewIntent = DialogUtils.createViewIntent(Uri.parse(MonetizationUtils.getMailUrl()));
			viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityUtils.startSafely(AppContext.get(), viewIntent);
			return;
		}

		Bundle args = new Bundle();
		OsHomeModuleModel type;
		// Any clicked view that is not the mail, document, spreadsheet or presentation tile opens
		// the PDF module.
		if (id == R.id.document_entry)
		{
			type = OsHomeModuleModel.Documents;
		}
		else if (id == R.id.spreadsheet_entry)
		{
			type = OsHomeModuleModel.Spreadsheet;
		}
		else if (id == R.id.presentation_entry)
		{
			type = OsHomeModuleModel.Presentation;
		}
		else
		{
			type = OsHomeModuleModel.PDF;
		}

		// The layout listener is removed before moving to the module screen.
		// getLayoutChangeListener returns the cached instance, so the removal matches the one that
		// was added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && recyclerView != null)
		{
			recyclerView.removeOnLayoutChangeListener(getLayoutChangeListener());
		}

		args.putSerializable("OsHomeModuleTypeKey", type);
		FragmentContainer listener = container;
		if (listener != null)
		{
			// Opens the module location with the chosen type in its arguments. Nothing happens
			// when no container is attached.
			listener.openLocation(IListEntry.MODULE_URI, null, args);
		}
	}

	@Override
	public void onLicenseChanged(boolean needsRefresh, int acquisitionMode)
	{
		super.onLicenseChanged(needsRefresh, acquisitionMode);
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			// The license affects premium-dependent items in onPrepareOptionsMenu, so the menu is
			// rebuilt.
			activity.invalidateOptionsMenu();
		}

	}

	@Override
	public final ViewGroup getStickyHeaderContainer()
	{
		// Returns null before the view exists or after it is destroyed.
		if (getView() != null)
		{
			return (ViewGroup) getView().findViewById(R.id.sticky_header_container);
		}
		else
		{
			return null;
		}
	}

	@Override
	public final View getFirstFocusView()
	{
		// Focus search goes through the installed adapter, which can differ from the field right
		// after a mode switch.
		return super.findFocusView(true, recyclerView, ((FileBrowserAdapter) recyclerView.getAdapter()));
	}

	@Override
	public final View getLastFocusView()
	{
		return super.findFocusView(false, recyclerView, ((FileBrowserAdapter) recyclerView.getAdapter()));
	}


	@Override
	public final boolean supportsSelection()
	{
		return true;
	}

	@Override
	public final boolean usesListPadding()
	{
		return true;
	}

	@Override
	protected final String getScreenName()
	{
		return "Recent files";
	}

	@Override
	public final boolean onEntryLongClick(FileBrowserEntryItem item, View anchor)
	{
		showEntryMenu(item, anchor);
		return false;
	}

	@Override
	public final void onFabClick()
	{
		// Opens the browse location with no selected item and no extras.
		container.openLocation(IListEntry.BROWSE_URI, null, null);
	}

	@Override
	public final FabConfig getFabConfig()
	{
		return fabConfig;
	}

	/**
	 * The sync starts only when pull-to-sync is enabled. The spinner is shown first so the user
	 * sees activity during the sync.
	 */
	@Override
	public final void onRefreshStart()
	{
		super.onRefreshStart();
		if (swipeRefresh.isEnabled())
		{
			swipeRefresh.setRefreshing(true);
			syncRecents();
		}
	}

	@Override
	public final void onContextMenuItemClick(MenuItem item)
	{

	}

	@Override
	public final void onEntriesLoaded(List<IListEntry> list, DirViewMode viewMode)
	{

	}

	/**
	 * Performs the chosen popup action on the entry. It returns true only for the properties,
	 * show-in-folder, install-prompt, shortcut, send, versions and share branches. The other
	 * actions still run, but return false.
	 */
	public final boolean onEntryMenuItemSelected(MenuItem menuItem, final FileBrowserEntryItem item)
	{
		int id = menuItem.getItemId();
		if (id == R.id.delete_from_list)
		{
			try
			{
				// A favorite is removed by deleting its bookmark, with this fragment as listener,
				// so onBookmarksRemoved reloads the list. A recent file is removed from the
				// recents store by its URI string and reloaded right away. Failures are reported
				// rather than thrown.
				if (item.entry instanceof FavoriteListEntry)
				{
					FragmentActivity a = getActivity();
					BookmarkManager.removeBookmark(a, this, item.entry);
				}
				else
				{
					RecentFilesClient.remove(item.entry.getUri().toString());
					reloadRecents();
				}
			}
			catch (Throwable e)
			{
				ErrorReporter.report(getActivity(), e, null);
			}
		}
		else if (id == R.id.properties)
		{
			AnalyticsTracker.trackEvent("FB", "context", "properties");
			IListEntry fileEntry = item.entry;
			// Properties need an entry. Without one the method falls through and returns false.
			if (fileEntry != null)
			{
				showProperties(fileEntry);

				return true;
			}
		}
		else if (id == R.id.show_in_folder)
		{
			IListEntry fileEntry = item.entry;

			// Opens the parent folder with the entry's URI as the item to focus. The extras mark
			// it as shortcut navigation and ask for a highlight once the entry is scrolled into
			// view.
			Bundle extras = new Bundle();
			extras.putBoolean("xargs-shortcut", true);
			extras.putBoolean("highlightWhenScrolledTo", true);
			container.openLocation(fileEntry.getParentUri(), fileEntry.getUri(), extras);
			return true;
		}
		else if (id == R.id.add_bookmark)
		{
			AnalyticsTracker.trackEvent("FB", "context", "addbookmark");
			BookmarkManager.addBookmark(getActivity(), item.entry, null, null);
			reloadRecents();
		}
		else if (id == R.id.delete_bookmark)
		{
			AnalyticsTracker.trackEvent("FB", "context", "deletebookmark");
			BookmarkManager.removeBookmark(getActivity(), this, item.entry);
			reloadRecents();
		}
		else if (id == R.id.manage_in_fc)
		{
			// For cloud entries, when the file manager is supported but not installed, the user is
			// only prompted to install it. Otherwise browsing starts at the parent of the resolved
			// URI, with the entry selected.
			if (FileEntryFactory.isCloudUri(item.uri) && DirectoryChooserFragment.isFcSupported() && !DirectoryChooserFragment.isFcInstalled())
			{
				DirectoryChooserFragment.promptFcInstall(getActivity());
				return true;
			}

			Uri uri = item.entry.getUri();
			FileSaver.startBrowse(FileEntryFactory.getParent(FileEntryFactory.resolveUri(uri, true)), uri, getActivity(), 0);
		}
		else if (id == R.id.create_shortcut)
		{
			createShortcut(item.entry);

			return true;
		}
		else if (id == R.id.collaboration_send)
		{
			// Sending is skipped while clicks are blocked, but the item still counts as handled.
			if (!ActivityUtils.isClickBlocked())
			{
				Uri uri = item.entry.getUri();
				ChatActions.sendToChat(getActivity(), uri, 200, "Recent files", item.entry.getFileName(), FileTypeUtils.getChatFileTypes());
			}

			return true;
		}
		else if (id == R.id.versions)
		{
			VersionsFragment.start(getActivity(), item.entry.getUri());

			return true;
		}
		else if (id == R.id.share_link)
		{
			// Any message from sharing the link is shown as a snackbar in the container.
			ShareLinkUtils.shareLink(getContext(), getShareEntry(item.entry, true), new ShareLinkUtils.MessageCallback()
			{
				@Override
				public final void showMessage(CharSequence title, CharSequence message, View.OnClickListener listener)
				{
					container.showSnackbar(title, message, listener);
				}
			});
		}

		return false;
	}

	@Override
	public final void showEntryMenu(final FileBrowserEntryItem item, final View itemView)
	{
		// Only one popup can be open at a time. A second request is ignored until the dismiss
		// listener clears the field.
		if (entryMenu != null)
		{
			return;
		}

		Context context = itemView.getContext();

		MenuBuilder menu = new MenuBuilder(context);
		menu.setCallback(new MenuBuilder.Callback()
		{

			@Override
			public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item_)
			{
				return onEntryMenuItemSelected(item_, item);
			}

			@Override
			public final void onMenuModeChange(MenuBuilder menu)
			{
			}
		});

		MenuInflater menuInflater = new SupportMenuInflater(context);
		menuInflater.inflate(R.menu.fb_recent, menu);

		// Each updateMenuItem call below passes the same flag twice, so an item is either visible
		// and enabled or hidden and disabled.
		boolean shouldShowCollabSend = CollaborationSettings.isCollaborationEnabled() && !item.entry.isDirectory();
		BasicDirFragment.updateMenuItem(menu, R.id.collaboration_send, shouldShowCollabSend, shouldShowCollabSend);


		// Cloud entries and local entries each have their own check for whether the file manager
		// option is available.
		boolean shouldShowFC;
		if (FileEntryFactory.isCloudUri(item.uri))
		{
			shouldShowFC = DirectoryChooserFragment.isManageInFcAvailableForMsCloud();
		}
		else
		{
			shouldShowFC = DirectoryChooserFragment.isManageInFcAvailable();
		}

		BasicDirFragment.updateMenuItem(menu, R.id.manage_in_fc, shouldShowFC, shouldShowFC);
		BasicDirFragment.updateMenuItem(menu, R.id.delete_from_list, true, true);

		IListEntry fileEntry = item.entry;
		// Bookmark items show only for non-favorite entries when bookmarks are on. Exactly one of
		// add or remove shows, depending on whether the URI is already bookmarked.
		if (LibSettings.isBookmarksEnabled() && !(fileEntry instanceof FavoriteListEntry))
		{
			boolean addBookmark = !BookmarkManager.isBookmarked(item.entry.getUri());
			BasicDirFragment.updateMenuItem(menu, R.id.add_bookmark, addBookmark, addBookmark);
			BasicDirFragment.updateMenuItem(menu, R.id.delete_bookmark, !addBookmark, !addBookmark);
		}
		else
		{
			BasicDirFragment.updateMenuItem(menu, R.id.add_bookmark, false, false);
			BasicDirFragment.updateMenuItem(menu, R.id.delete_bookmark, false, false);
		}

		// Only for cloud entries that belong to the signed-in account
		boolean showInFolder;
		String accountName;
		if (FileEntryFactory.isCloudUri(item.getEntryUri())
			&& (accountName = LoginManager2.get(AppContext.get()).getAccountName()) != null
			&& accountName.equals(CloudAccountUtils.getAccount(item.getEntryUri())))
		{
			showInFolder = true;
		}
		else
		{
			showInFolder = false;
		}
		BasicDirFragment.updateMenuItem(menu, R.id.show_in_folder, showInFolder, showInFolder);
		BasicDirFragment.updateMenuItem(menu, R.id.properties, fileEntry != null, fileEntry != null);
		BasicDirFragment.updateMenuItem(menu, R.id.versions, VersionsFragment.isSupported(fileEntry), VersionsFragment.isSupported(fileEntry));
		PremiumManager premiumManager = PremiumManager.get();
		// A shortcut needs all of the following: the entry is not excluded, the license is not
		// restricted (or there is no premium manager), the launcher can pin shortcuts, and the
		// file does not have an iWork extension.
		boolean showCreateShortcut = !BaseEntry.isExcluded(item.entry, null)
									 && (premiumManager == null || !premiumManager.isRestricted())
									 && ShortcutManagerCompat.isRequestPinShortcutSupported(AppContext.get())
									 && !FileUtils.isIWorkExtension(item.entry.getFileName());
		BasicDirFragment.updateMenuItem(menu, R.id.create_shortcut, showCreateShortcut, showCreateShortcut);
		// Share link shows only for files, not folders, whose resolved URI is a cloud URI, and
		// only when link sharing is enabled.
		boolean showSharelink = FileEntryFactory.isCloudUri(FileEntryFactory.resolveUri(item.uri, true))
								&& !item.entry.isDirectory()
								&& CollaborationSettings.isShareLinkEnabled();
		BasicDirFragment.updateMenuItem(menu, R.id.share_link, showSharelink, showSharelink);

		entryMenu = new MenuPopupHelper(context,
			menu, itemView,
			false, com.dalnevia.libfilemng.R.attr.actionOverflowMenuStyle, 0);

		entryMenu.setForceShowIcon(true);
		entryMenu.setGravity(Gravity.RIGHT);
		// Clearing the field on dismiss lets the next showEntryMenu call open a new popup.
		entryMenu.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public final void onDismiss()
			{
				OsHomeFragment.this.entryMenu = null;
			}
		});
		entryMenu.show();
	}

	@Override
	public final Set<Uri> getSelectedUris()
	{
		// Selection is not tracked on this screen, so both URI sets are null.
		return null;
	}

	@Override
	public final Set<Uri> getMarkedUris()
	{
		return null;
	}

	@Override
	public final void toggleHeader(boolean isOpening, boolean animate)
	{
		// The banner is measured with unspecified size so its height is known even if it has not
		// been laid out yet.
		fbBanderol.measure(0, 0);
		int height_ = fbBanderol.getMeasuredHeight();
		super.toggleHeader(isOpening, animate);
		// Without animation, only the superclass change is applied. With animation, the banner,
		// tiles, list and empty state are shifted together by the banner height: by -height when
		// opening and by +height when closing.
		if (!animate)
		{
			return;
		}

		ViewUtils.translateViews(height_ * ((isOpening ? -1 : 1)), new View[]{fbBanderol, moduleEntries, swipeRefresh, noRecentFilesLayout});
		ViewUtils.animateViews(new View[]{fbBanderol, moduleEntries, swipeRefresh, noRecentFilesLayout});
	}

	/**
	 * Receives the sync action. It scrolls the list to the top and stops the refresh spinner,
	 * unless a sync is still running.
	 */
	private final class RecentsUpdateReceiver
		extends BroadcastReceiver
	{
		private RecentsUpdateReceiver()
		{

		}

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (recyclerView != null)
			{
				recyclerView.scrollToPosition(0);
			}
			if (swipeRefresh != null && !LoginManager2.get((Context) null).isSyncing())
			{
				swipeRefresh.setRefreshing(false);
			}
		}
	}

	/**
	 * Creates the layout listener once and caches it, so the same instance can be added in
	 * onCreateView and removed in onClick.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private View.OnLayoutChangeListener getLayoutChangeListener()
	{
		if (layoutChangeListener != null)
		{
			return layoutChangeListener;
		}

		// Tells the container whether the space left under the module entries and banner exceeds the list height
		layoutChangeListener = new View.OnLayoutChangeListener()
		{
			@Override
			public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// Subtracts the height of the tiles and of the banner, counting each only when it
				// is not GONE. For example, with 1200 px available, 300 px of tiles and a 100 px
				// banner, 800 px remain. A 700 px list then makes setContentFits(true).
				int availableHeight = container.getAvailableHeight();
				if (moduleEntries.getVisibility() != View.GONE)
				{
					availableHeight -= moduleEntries.getHeight();
				}
				if (fbBanderol.getVisibility() != View.GONE)
				{
					availableHeight -= fbBanderol.getHeight();
				}
				int containerHeight = bottom - top;
				boolean landscape = availableHeight > containerHeight;
				container.setContentFits(landscape);
			}
		};

		return layoutChangeListener;
	}
}

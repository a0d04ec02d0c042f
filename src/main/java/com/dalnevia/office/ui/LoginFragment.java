/*
 * Base fragment that owns the navigation drawer around a document. It builds the drawer entries
 * and their click handling in onCreate, and later wires the DrawerLayout, toolbar and
 * ActionBarDrawerToggle through the static initDrawer, which relies on fileBrowser already
 * existing. Every login-manager callback clears account-bound caches and refreshes the drawer's
 * premium entry; onLoggedIn may then resume a save or open a chat. The right drawer panel can be
 * detached into pendingView and re-attached when new content is shown. Message-center unread
 * updates received between onStart and onStop refresh the drawer on the main thread.
 */
package com.dalnevia.office.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mb.login.LoginManager2;
import com.mb.mon.MonetizationRefresher;
import com.mb.mon.MonetizationUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.registration2.LicenseReceiver;
import com.fenlerel.registration2.PremiumManager;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.tworowsmenu.TwoRowsToolbar;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.cache.CacheManager;
import com.dalnevia.libfilemng.drawer.DrawerController;
import com.dalnevia.libfilemng.drawer.DrawerEntryHandler;
import com.dalnevia.libfilemng.drawer.DrawerHelper;
import com.dalnevia.libfilemng.drawer.DrawerItemsProvider;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.chats.ChatsFragment;
import com.dalnevia.office.Component;
import com.dalnevia.office.chat.ChatActions;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.files.NavigationDrawer;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fragment.msgcenter.MessageCenterController;
import com.dalnevia.office.recentFiles.RecentFilesSync;
import com.dalnevia.office.slots.SlotActivity;

import java.util.Set;

public abstract class LoginFragment<L extends LoginActivity> extends FileOpenFragment<L> implements TwoRowsToolbar.Listener, MessageCenterController.UIUpdater, LoginActivity.LoginHost, LicenseReceiver.Listener
{
	protected NavigationDrawer fileBrowser;

    private Drawable drawerIcon;

    protected abstract DrawerLayout getDrawerLayout();

    /**
     * Right drawer container taken out of the layout by hideRightPanel, and re-added on the next
     * non-null showInRightDrawer.
     */
    private View pendingView;

    protected abstract ImageView getIconView();

    TwoRowsToolbar tworowsMenu;

    protected ActionBarDrawerToggle drawerToggle;
    private DrawerHelper drawerHelper;

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Posts a simulated Back press to the activity, so it goes through the same key
				 // handling as a hardware Back.
				 postToActivity(new KeyPressRunnable());
			}
		};

	@Override
	public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        fileBrowser = new NavigationDrawer(getActivity(), new DrawerItemsProvider(), new DrawerEntryHandler() {
            @Override
            public boolean onEntryClicked(DrawerController host, final IListEntry entry) {

                // A slot component is passed on only when the drawer's host activity is a
                // SlotActivity; otherwise it is null.
                final Component component = host.activity instanceof SlotActivity ? ((SlotActivity)host.activity).component : null;
                Uri uri = entry.getUri();

                Intent intent = HomeBrowserActivity.createBrowseIntent(uri, component);
                // In multi-window mode these locations open next to the current window
                if ((IListEntry.MULTI_WINDOW_URI.equals(uri) || IListEntry.MULTI_WINDOW_SECONDARY_URI.equals(uri)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && host.activity.isInMultiWindowMode())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);

                host.activity.startActivity(intent);

                // The start drawer is closed after launching, and returning true reports the click
                // as handled.
                getDrawerLayout().closeDrawer(Gravity.START);
                return true;
            }
        });
        // DrawerHelper wraps the same drawer so that onDocumentLoaded can report opened locations
        // to it.
        drawerHelper = new DrawerHelper(fileBrowser);
    }

    /**
     * Sends a down event and then an up event for keyCode, which the constructor sets to Back.
     * Nothing is sent once the fragment is detached and getActivity returns null.
     */
    private final class KeyPressRunnable implements Runnable {
        protected int keyCode = 0;

        protected KeyPressRunnable() {
            keyCode = KeyEvent.KEYCODE_BACK;
        }

        @Override
        public final void run() {
            try {
                Activity activity = LoginFragment.this.getActivity();
                if (activity == null) {
                    return;
                }
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            } catch (Throwable e)
            {
            }
        }
    }

    /**
     * Detaches the right drawer container via showInRightDrawer(null, 0) and keeps it in
     * pendingView.
     */
    public void hideRightPanel()
    {
        showInRightDrawer(null, 0);
    }

    /**
     * Returns the first direct child of the drawer layout whose DrawerLayout.LayoutParams gravity
     * equals the given value exactly, or null if there is none. It can also remove that child by
     * the index it was found at. Only START and END are accepted.
     */
    private View findDrawerChild(int gravity, boolean remove)
    {
        UiUtils.require(gravity == Gravity.START || gravity == Gravity.END);

        View result = null;
        int resultPos = -1;

        for (int i = 0; i < getDrawerLayout().getChildCount(); i++)
        {
            View child = getDrawerLayout().getChildAt(i);
            boolean isRightPanel = ((DrawerLayout.LayoutParams)child.getLayoutParams()).gravity == gravity;
            if (isRightPanel)
            {
                UiUtils.require(true);
                result = child;
                resultPos = i;
                break;
            }
        }

        if (remove && result != null)
            getDrawerLayout().removeViewAt(resultPos);

        return result;
    }


    /**
     * Applies the same top inset to both drawer containers, which are looked up by gravity on each
     * call.
     */
    public final void applyDrawerInsets(int topInset)
    {
        ViewUtils.setInset(getLeftContainer(), topInset);
        ViewUtils.setInset(getRightContainer(), topInset);
    }

    @Override
    public final void setDrawerIcon(Drawable icon)
    {
        this.drawerIcon = icon;
        getIconView().setImageDrawable(icon);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        MessageCenterController.getInstance().addUIUpdater(this);
    }

    @Override
    public void onStop()
    {
        MessageCenterController.getInstance().removeUIUpdater(this);
        super.onStop();
    }

    @Override
    public final void setDrawerIconClickListener(android.view.View.OnClickListener clickListener)
    {
        getIconView().setOnClickListener(clickListener);
        // Long-press handling is attached only when premium support is enabled, and it consumes
        // the press only if PremiumManager handles it.
        if(PremiumManager.enabled)
        {
        getIconView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (PremiumManager.handleLongClick(getActivity()))
                    return true;
                else return false;
            }
        });
        }
    }

    public final ActionBarDrawerToggle getDrawerToggle()
    {
        return this.drawerToggle;
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event)
    {
    	DrawerLayout drawerLayout = getDrawerLayout();
        // Escape, Back and Delete close at most one drawer per event, the end drawer before the
        // start drawer. Returning true stops the activity from dispatching the key any further.
        if (drawerLayout!= null && (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE || event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_DEL))
        {
        	if (drawerLayout.isDrawerOpen(Gravity.END)) 
        	{
                drawerLayout.closeDrawer(Gravity.END);
                return true;
            }
            
        	if ( drawerLayout.isDrawerOpen(Gravity.START)) 
        	{
        		drawerLayout.closeDrawer(Gravity.START);
                return true;
            }
        }
        return false;
    }

    /**
     * Static so that DrawerSetupRunnable can run it later. The toolbar is created first because
     * the toggle is built around it, and the fileBrowser made in onCreate is handed the same
     * layout below.
     */
    static void initDrawer(final LoginFragment fragment, Context context, TwoRowsToolbar.Listener listener)
	{
        fragment.tworowsMenu = new TwoRowsToolbar(context, listener);
        final DrawerLayout layout = fragment.getDrawerLayout();

        fragment.drawerToggle = new ActionBarDrawerToggle(fragment.getActivity(), layout, fragment.tworowsMenu, 0, 0) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                // Invalidates the icon view on every slide step so it is redrawn during the drag.
                fragment.getIconView().invalidate();
            }

            @Override
            public void onDrawerStateChanged(int newState)
            {
                super.onDrawerStateChanged(newState);

                // Runs at every transition into STATE_IDLE, whenever the drawer comes to
                // rest.
                if (newState == DrawerLayout.STATE_IDLE)
                {
                    fragment.fileBrowser.updatePremiumEntry();
                    fragment.onDrawerIdle();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                // Open and close events are forwarded to the overridable panel hooks, which do
                // nothing in this class.
                fragment.onPanelOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                fragment.onPanelClosed(drawerView);
            }
        };
        // The toggle becomes the layout's drawer listener, so the four overrides above receive the
        // layout's drawer events.
        layout.setDrawerListener(fragment.drawerToggle);

        fragment.fileBrowser.drawerSupport.setDrawerLayout(layout);

        fragment.drawerToggle.setDrawerIndicatorEnabled(false);
        fragment.drawerToggle.setDrawerIndicatorEnabled(true);

        ViewGroup rightContainer = fragment.getRightContainer();
        if (rightContainer != null)
        {
            // Tapping the right container closes the end drawer; the layout is looked up again at
            // tap time and may be null.
            rightContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    DrawerLayout layout = fragment.getDrawerLayout();
                    if (layout != null)
                        layout.closeDrawer(Gravity.END);
                }
            });
        }
    }

    protected static void onDrawerReady()
    {
    }

    /**
     * Resets account-dependent state in this order: file cache, bookmarks, a recent-files sync,
     * chat metadata, monetization state and the persisted account list cache.
     */
    protected void clearCaches()
    {
        CacheManager.getInstance().clear();
        BookmarkManager.restoreBookmarks();
        RecentFilesSync.sync(false, true);
        ChatActions.saveChatsMeta();
        MonetizationUtils.reset();
        FileEntryFactory.clearPersistedAccountListCache();
    }

    /**
     * If receiverGroupId is nonzero and senderAccountId matches the signed-in account id, that
     * chat opens in this task. Otherwise the chats list opens, with this task id in the
     * on_back_task_id extra. TextUtils.equals treats two nulls as equal.
     */
    protected final void  openLoginTarget()
    {
        final int taskId = getActivity().getTaskId();

        String accountId = LoginManager2.getInstance((Context) null).getAccountId();
        if (receiverGroupId != 0 && TextUtils.equals(senderAccountId, accountId))
        {
            ChatsFragment.openChat(getContext(), receiverGroupId, taskId, false);
            return;
        }

        Component component = getActivity() instanceof SlotActivity ? ((SlotActivity) getActivity()).component : null;
        Intent intent = HomeBrowserActivity.createBrowseIntent(IListEntry.CHATS_URI, component);
        intent.putExtra("on_back_task_id", taskId);
        getActivity().startActivity(intent);
    }

    @Override
    public final void onLoggedIn(String s)
    {
        clearCaches();
        fileBrowser.updatePremiumEntry();
        MonetizationRefresher.refresh(true);
        // The operation id says what to resume after login: save to cloud, continue a save, or
        // open the chat target. Any other id only refreshes state.
        if ("open_ms_cloud_on_login_save_key".equals(s))
            saveToCloud(null);
        else if ("do_ms_cloud_on_login_save_key".equals(s))
            continueSave(false, true);
        else if ("open_last_receiver_chat_on_login".equals(s))
            openLoginTarget();
    }

    @Override
    public final void onLoginCanceled()
    {
    }

    @Override
    public final void onLoggedOut()
    {
        clearCaches();
        fileBrowser.updatePremiumEntry();
    }

    @Override
    public final void onAccountDataChanged(boolean b)
    {
        clearCaches();
        fileBrowser.updatePremiumEntry();
    }

    @Override
    public final void onAccountRefreshed()
    {
        clearCaches();
        fileBrowser.updatePremiumEntry();
    }

    @Override
    public final void onSyncAuthoritiesChanged(Set<String> set)
    {
        clearCaches();
        fileBrowser.updatePremiumEntry();
    }


    @Override
    public void onResume()
    {
        // The -1 is ignored by onUnreadCountChanged; the call just forces a drawer refresh on
        // resume.
        onUnreadCountChanged(-1);
        fileBrowser.refresh();
        super.onResume();
    }

    protected void onDrawerIdle()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public void onPanelOpened(View drawerView)
    {
    }

    public void onPanelClosed(View drawerView)
    {
    }

    public final ViewGroup getLeftContainer()
    {
        return (ViewGroup) findDrawerChild(Gravity.START, false);
    }

    public final ViewGroup getRightContainer()
    {
        return (ViewGroup) findDrawerChild(Gravity.END, false);
    }

    /**
     * With a view, it re-attaches any pending container (addView appends it as the last child),
     * then replaces the container's content with the view at wrap-content width and full height,
     * shows it, and applies lockMode to the end drawer. It returns false when no end-gravity
     * container exists. With null, it detaches the container into pendingView, so a second null
     * call returns false while the first container stays pending.
     */
    public final boolean showInRightDrawer(View view, int lockMode)
    {
        if (view != null)
        {
            UiUtils.require(true);

            if (pendingView != null)
            {
                getDrawerLayout().addView(pendingView);
                pendingView = null;
            }

            ViewGroup rightContainer = getRightContainer();
            if (rightContainer == null)
                return false;

            rightContainer.removeAllViews();
            rightContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            rightContainer.setVisibility(View.VISIBLE);

            getDrawerLayout().setDrawerLockMode(lockMode, Gravity.END);

            return true;
        }
        else
        {
            // Detach the right panel and keep it to be re-added later
            View prevView = findDrawerChild(Gravity.END, true);
            if (prevView == null)
                return false;

            pendingView = prevView;
            return true;
        }
    }

    protected final void refreshFileListDelayed()
    {
        // Refreshes the premium entry after 300 ms on the app handler, skipped if the fragment has
        // been detached by then.
        if (fileBrowser != null)
            AppContext.handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() == null)
                        return;

                    fileBrowser.updatePremiumEntry();
                }
            },300);
    }

    @Override
    public void onDocumentLoaded()
    {
        super.onDocumentLoaded();
        if (getActivity() == null)
            return;

        String scheme = "opened://";
        Uri uri = Uri.parse(scheme + getActivity().getTaskId());

        LocationInfo li = new LocationInfo(documentInfo._name, uri);

        drawerHelper.onLocationOpened(li);

    }

	public final void refreshFileList()
    {
        if (fileBrowser != null)
        	fileBrowser.updatePremiumEntry();
    }


    /**
     * Refreshes the premium entry and resyncs the toggle indicator, each skipped while its field
     * is still null.
     */
    private void loadRecentFiles()
    {
        if (fileBrowser != null)
        	fileBrowser.updatePremiumEntry();
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    /**
     * The count itself is not used. A finishing or detached activity is skipped, and calls from
     * other threads are posted so the drawer is touched only on the main thread.
     */
    @Override
    public final void onUnreadCountChanged(int unreadCount)
    {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
            if (Looper.myLooper() == Looper.getMainLooper())
                loadRecentFiles();
            else
            {
                postToActivity(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadRecentFiles();
                    }
                });
            }
    }
}

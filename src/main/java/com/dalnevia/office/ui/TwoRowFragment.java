/*
 * Builds and drives the document screen's chrome around a content view supplied by the subclass.
 * onCreateView inflates a decorator layout and wires the tabs container, toolbar, header and
 * content into it, and most later lookups go through findViewInRoot on that decorator, so almost
 * nothing here works before onCreateView runs. Toolbar rows are hidden or shown according to three
 * flags (overlayActive, toolbarCollapsed, toolbarSuppressed), which are set by child action modes,
 * pending-hide calls and setToolbarSuppressed. Loading shows either an initial screen or a
 * progress dialog, sends percentages to whichever progress bar resetProgress selected, and
 * dismisses the initial screen no sooner than one second after it was first drawn. The presenter
 * is created lazily by createPresenter and gets lifecycle, overlay and multi-window callbacks,
 * while a deferred sync waits until no modal task is running.
 */
package com.dalnevia.office.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ads.BannerAdmob;
import com.mb.login.LoginManager2;
import com.mb.login.LoginPrefs;
import com.mb.mon.MonetizationUtils;
import com.mb.mon.OurAppsFragment;
import com.mb.mon.OurAppsLoader;
import com.fenlerel.android.AppContext;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.registration2.SerialNumber2Office;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.TabsContainerRelativeLayout;
import com.dalnevia.android.ui.ToolbarHost;
import com.dalnevia.android.ui.TwoRowsChildViewActionModeHandler;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.WindowStateListener;
import com.dalnevia.android.ui.menu.MenuUtils;
import com.dalnevia.android.ui.tworowsmenu.MSToolbarContainer;
import com.dalnevia.android.ui.tworowsmenu.ToolbarActionsView;
import com.dalnevia.android.ui.tworowsmenu.TwoRowsToolbar;
import com.dalnevia.libfilemng.LaunchDialog;
import com.dalnevia.libfilemng.MonetizationDialog;
import com.dalnevia.libfilemng.fragment.versions.VersionsFragment;
import com.dalnevia.office.AppInstallInfo;
import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.Component;
import com.dalnevia.office.Feature;
import com.dalnevia.office.GoPremium.GoPremium;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.fragment.invites.InvitesFragment;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.dalnevia.office.monetization.MissingFontsNotifier;
import com.dalnevia.office.monetization.agitation.bar.MissingFontsAgitationBar;
import com.dalnevia.office.officeCommon.R;
import com.dalnevia.office.settings.FeatureFlags;
import com.dalnevia.office.ui.presenter.base.ContentPresenter;
import com.dalnevia.office.util.DialogUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Base two-row toolbar presentation layer.
 *
 * Contains code which deals with the toolbar, tabs, banderol and progress UI,
 * and device-specific workarounds for the system bars.
 */
@SuppressWarnings("WeakerAccess")
public abstract class TwoRowFragment<T extends ContentPresenter> extends LoginFragment<CallbacksActivity>
        implements OnApplyWindowInsetsListener, TwoRowsChildViewActionModeHandler.AnalyticsListener,
                                  ToolbarHost.NavigationBarHeightGetter, WindowStateListener, ProgressHost {
    /**
     * Filled in lazily by getDrawerLayout, and stays null when the layout has no drawer view.
     */
    private DrawerLayout navigationDrawerLayout;
    /**
     * Static, so all instances share it, and each onCreate overwrites it from the integer
     * resource.
     */
    private static int actionButtonsTitleDelay;

    /**
     * Cached by getRootContainer; loadRecentFiles and showToolbars hide and show this container as
     * a single unit.
     */
    private MSToolbarContainer rootContainer;
    protected View decoratorView;
    /**
     * The bundle given to onCreate, kept so that restoreInstanceState reads "menu_state" from it
     * rather than from its own argument.
     */
    private Bundle createBundle;
    /**
     * Cached bar; resetProgress sets it back to null so that getProgressBar chooses again between
     * the initial-screen bar and the toolbar bar.
     */
    private ProgressBar progressBar;
    /**
     * Created by onRecentSaved only while the initial screen is hidden; onDownloadFinished
     * dismisses it and sets it back to null.
     */
    ProgressDialog downloadProgressDialog;
    /**
     * Null until onRecentFilesLoaded runs, and showRecentFilesPopup does nothing while it is null.
     */
    private RecentFilesAdapter recentFilesAdapter;
    public ViewGroup toolbarContentView;
    private TwoRowsToolbar twoRowToolbar;
    private ViewGroup adLayoutContainer;
    private View toolbarBottomView;

    public View auxiliaryView;
    public View bottomContentView;
    private ToolbarActionsView toolbarActions;

    public TabsContainerRelativeLayout tabsContainerView;

    public BanderolLinearLayout banderolLayout;
    public View popupsContainerView;

    /**
     * Written to the saved state under "MSTwoRowsToolbarViewMode"; the code here only reads it.
     */
    private boolean toolbarViewMode = false;

    /**
     * The monetization dialog started from onResume; while it is non-null onResume starts no
     * other, and onDialogFinished clears it when that same task finishes.
     */
    private MonetizationDialog monetizationTask = null;
    /**
     * Last system window insets seen by onApplyWindowInsets; getStatusBarHeight prefers top over
     * the platform dimension, and a left inset can trigger initial-screen padding.
     */
    public Rect systemInsets = new Rect();
    // Use the initial screen's progress bar instead of the toolbar one
    private boolean useInitialScreenProgress = false;
    /**
     * While true, setProgressIndeterminate and setProgressPercent ignore their calls and
     * setFileTitle leaves the initial screen's file name alone; resetProgress sets it back to
     * false.
     */
    private boolean progressSuppressed = false;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // dismissActionMode returns true only when a stored action mode existed, so a tap
            // first closes that mode and cancels loading only when no mode was open.
            if (!dismissActionMode())
                cancelLoading();
        }
    };

    private View.OnClickListener drawerToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getDrawerLayout returns null when the layout has no drawer, and then the tap does
            // nothing.
            DrawerLayout drawer = getDrawerLayout();
            if (drawer != null) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawers();
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        }
    };

    /**
     * True from onResume until onPause; refreshOnLicenseChange shows the pending premium dialog
     * only while it is true.
     */
    protected boolean resumed2 = false;
    public SyncStateHelper stateHelper = new SyncStateHelper();
    /**
     * Set when the delayed step in onFragmentReady finds a modal task running; onDialogFinished
     * tries again, and only a sync that actually runs clears it.
     */
    private boolean pendingSync = false;
    private boolean pendingRefresh = false;

    /**
     * Volatile so reads see the latest write from any thread; while it is true refreshActions
     * returns at once.
     */
    private volatile boolean callbackPending = false;
    private Runnable hideActionsRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before refreshActions is called, because refreshActions returns early while
            // the flag is still set.
            callbackPending = false;
            refreshActions();
        }
    };

    /**
     * True between onChildActionModeStarted and onChildActionModeFinished; it blocks showToolbars
     * and beginPendingHide and counts toward isBusy.
     */
    public boolean overlayActive = false;
    /**
     * State of the scroll decorator, saved when a child action mode starts and restored by
     * onChildActionModeFinished and restoreOverlay.
     */
    int savedEditorState = 1;
    private int savedOverlayMode = 3;
    /**
     * Set by beginPendingHide; showToolbars refuses to act while it is true, so endPendingHide
     * must clear it before showing.
     */
    public boolean toolbarCollapsed = false;
    /**
     * Only startActionModeWithTitle stores a mode here; a mode from startActionModeCallback is not
     * kept, so dismissActionMode and isBusy cannot see it.
     */
    private ActionMode actionMode = null;
    private boolean toolbarSuppressed = false;
    private ToolbarHost scrollDecorator = null;
    public boolean actionModeActive = false;
    /**
     * True after loadRecentFiles hides the toolbar rows, and false after showToolbars gets past
     * its flag checks.
     */
    private boolean toolbarVisibilityFlag = false;

    private T contentController = null;
    /**
     * Makes onVisibilityChanged ignore its first call.
     */
    private boolean skipNextPause = true;
    /**
     * Time of the last onVisibilityChanged(false); the next call with true compares the current
     * time against it.
     */
    long pauseTimestamp = 0;
    /**
     * Makes initBanderol run its show animation at most once per fragment instance.
     */
    private boolean bannerLoaded = false;

    public abstract View createContentView(LayoutInflater inflater, ViewGroup ads, Bundle bundle);
    public abstract String getFileTypeName();

    /**
     * Always true here; subclasses can override it because it is not final.
     */
    public boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read again from the resource on every create and stored in the shared static field.
        actionButtonsTitleDelay = getResources().getInteger(R.integer.mstrt_tabs_action_buttons_title_delay);
        createBundle = savedInstanceState;
    }

    /**
     * A null result leaves the bottom view empty; otherwise onCreateView adds the returned view to
     * it.
     */
    public View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    protected void onShareLink() {}

    /**
     * Inflates the two-row decorator and sets up its views.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view itself.
        View originFragmentParentView = inflater.inflate(R.layout.ms_tworow_decorator, container, false);
        // Routes inset changes to onApplyWindowInsets in this class.
        ViewCompat.setOnApplyWindowInsetsListener(originFragmentParentView, this);
        BannerAdmob.start(getActivity(), originFragmentParentView);

        getActivity().getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        // Must be assigned before any findViewInRoot call, since getFileTitleView,
        // getScrollDecorator and the other lookups below all search this view.
        decoratorView = originFragmentParentView;

        VersionCompatibilityUtils.get().initActivity(getActivity());

        ViewGroup bottomView = (ViewGroup) originFragmentParentView.findViewById(R.id.two_row_toolbar_bottom_view);
        bottomContentView = createHeaderView(inflater, bottomView);
        if (bottomContentView != null) {
            bottomView.addView(bottomContentView);
        }

        toolbarContentView = (ViewGroup) originFragmentParentView.findViewById(R.id.two_row_toolbar_content_view);

        decoratorView.postInvalidate();

        banderolLayout = (BanderolLinearLayout) decoratorView.findViewById(R.id.office_banderol);
        popupsContainerView = decoratorView.findViewById(R.id.two_row_popups_container);

        // On Chromebooks and tablets the title size is replaced by a pixel dimension;
        // COMPLEX_UNIT_PX applies that pixel value without scaling it again.
        if (VersionCompatibilityUtils.isChromebook() || DialogUtils.isTablet(this.getContext(), false)) {
            final TextView fileTitleView = getFileTitleView();
            if(UiUtils.check(fileTitleView != null)) {
                int titleSize = AppContext.get().getResources()
                        .getDimensionPixelSize(R.dimen.mstrt_file_title_text_size_chromebook);
                fileTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
            }
        }
        // The shade is handed to the decorator only while it is visible; an invisible or gone
        // shade is passed as null.
        View shade = decoratorView.findViewById(R.id.two_row_toolbar_items_bottom_shade);
        if (shade != null && shade.getVisibility() != View.VISIBLE)
            shade = null;
        getScrollDecorator().setToolbarItemsBottomShade(shade);

        // The tabs container is required: if the view is missing or of another type, an
        // IllegalStateException is thrown and view creation stops.
        View tabsView = originFragmentParentView.findViewById(R.id.tabs_container_relative_layout);
        if (tabsView instanceof TabsContainerRelativeLayout) {
            tabsContainerView = (TabsContainerRelativeLayout) tabsView;
        } else {
            throw new IllegalStateException("R.id.tabs_container_relative_layout not found");
        }
        final View tabsContainerRelLayout = originFragmentParentView.findViewById(R.id.tabs_container_relative_layout_parent);

        tabsContainerView.setParentView(tabsContainerRelLayout);

        // isInMultiWindowMode exists only from API 24 onward; older versions keep the container's
        // default, and later changes arrive through onMultiWindowModeChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tabsContainerView.setMultiWindow(getActivity().isInMultiWindowMode());
        }

        // Adds the subclass content inside the toolbar content view; inflateIntoGroup adds nothing
        // when createContentView returns null.
        inflateIntoGroup(toolbarContentView, inflater, savedInstanceState);

        // The cast requires that the analytics container exists and is a
        // TwoRowsChildViewActionModeHandler; registering this fragment sends child action mode
        // events to onChildActionModeStarted and onChildActionModeFinished.
        TwoRowsChildViewActionModeHandler childViewActionModeHandler =
                (TwoRowsChildViewActionModeHandler) findViewInRoot(R.id.two_row_analytics_container);
        childViewActionModeHandler.setAnalyticsListener(this);

        // Logging is delayed by 100 ms on the shared handler and records metrics only when display
        // tracking is enabled.
        AppContext.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logDisplayMetrics();
            }
        }, 100);

        Context context = getContext();
        AppContext.handler.post(new DrawerSetupRunnable(this, context, this));
        // Called last because it reaches the toolbar through findViewInRoot, which needs
        // decoratorView and the inflated layout.
        restoreInstanceState(savedInstanceState);

        return originFragmentParentView;
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // Restores only when onCreate received a bundle that holds a non-null "menu_state" entry.
        if (createBundle != null) {
            Serializable menuState = createBundle.getSerializable("menu_state");
            if (menuState != null) {
                TwoRowsToolbar menu = getTwoRowToolbar();
                if (menu != null)
                    menu.restoreState(menuState);
            }
        }
    }

    /**
     * Subclass content goes into the given group, and a null view is skipped.
     */
    public void inflateIntoGroup(ViewGroup group, LayoutInflater inflater, Bundle savedInstanceState) {
        View additionalView = createContentView(inflater, group, savedInstanceState);
        if (additionalView != null)
            group.addView(additionalView);
    }

    /**
     * Same as inflateIntoGroup, except that the target is always the toolbar content view, looked
     * up again in the decorator.
     */
    public final void inflateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        ViewGroup toolbarContent = (ViewGroup) decoratorView.findViewById(R.id.two_row_toolbar_content_view);
        View content = createContentView(inflater, toolbarContent, savedInstanceState);
        if (content != null) {
            toolbarContent.addView(content);
        }
    }

    @Override
    protected final void onRecentFilesLoaded(List<FileOpenFragment.RecentEntry> files) {
        // Drops the first entry; showRecentFilesPopup adds 1 to the clicked position to make up
        // for the entry removed here.
        files = files.subList(1, files.size());
        recentFilesAdapter = new RecentFilesAdapter(getActivity(), files);
    }

    /**
     * Set title of current file.
     *
     * @param newTitle file name.
     */
    @Override
    public final void setFileTitle(CharSequence newTitle) {
        super.setFileTitle(newTitle);
        // A local copy of the activity field, so the null check and the later calls all use the
        // same reference.
        FileOpenActivity activity = this.activity;
        if (activity == null)
            return;

        // The initial screen shows the new name only while progress is not suppressed.
        if (!progressSuppressed)
            ((ModulesInitialScreen) findViewInRoot(R.id.module_initial_screen)).setFileName(newTitle);
        final TextView fileTitleView = getFileTitleView();
        UiUtils.check(fileTitleView != null);
        // The old text is read before the new one is set so the two can be compared below.
        CharSequence oldTitle = fileTitleView.getText();
        fileTitleView.setText(newTitle);

        // The task description needs Lollipop or later; any throwable from these three calls is
        // swallowed, and the title view keeps the new text anyway.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityUtils.setTaskDescription(activity, newTitle.toString(),
                        activity.iconBitmap, activity.taskColor);
            }
            AppInstallInfo.setTaskTitle(activity.getTaskId(), newTitle);
            activity.setTitle(newTitle);
        } catch (Throwable t) {}

        // Compares the string contents: setting "Report.docx" over "Report.docx" gives zero and
        // skips the refresh, while a null old or new title always refreshes.
        boolean equals = oldTitle != null && newTitle != null && oldTitle.toString().compareTo(newTitle.toString()) == 0;
        if (!equals)
            refreshFileListDelayed();
    }

    /**
     * Sets the text of the file title view.
     *
     * @param newTitle the new title.
     */
    @Override
    public final void setTitleText(CharSequence newTitle) {
        // Unlike setFileTitle, this changes only the view, with no task title, initial screen or
        // file list refresh.
        super.setTitleText(newTitle);
        final TextView titleView = getFileTitleView();
        UiUtils.check(titleView != null);
        titleView.setText(newTitle);
    }

    @Override
    protected final void onTitleChanged() {
        // Redraws the recent files rows so they reflect the new title.
        if (recentFilesAdapter != null)
            recentFilesAdapter.notifyDataSetChanged();
    }

    public final TwoRowsToolbar getTwoRowToolbar() {
        // The lookup result is cached once found; while the view is missing every call searches
        // again.
        if (twoRowToolbar == null) {
            twoRowToolbar = (TwoRowsToolbar) findViewInRoot(R.id.two_row_toolbar);
        }
        UiUtils.check(twoRowToolbar != null);
        return twoRowToolbar;
    }

    public final MSToolbarContainer getRootContainer() {
        if (rootContainer == null)
            rootContainer = (MSToolbarContainer) findViewInRoot(R.id.two_row_root_container);
        UiUtils.check(rootContainer != null);
        return rootContainer;
    }

    public ViewGroup getAdLayoutContainer() {
        if (adLayoutContainer == null)
            adLayoutContainer = (ViewGroup) findViewInRoot(R.id.two_row_ad_layout_container);
        UiUtils.check(adLayoutContainer != null);
        return adLayoutContainer;
    }

    public final View getToolbarBottomView() {
        if (toolbarBottomView == null)
            toolbarBottomView = findViewInRoot(R.id.two_row_toolbar_bottom_view);
        UiUtils.check(toolbarBottomView != null);
        return toolbarBottomView;
    }

    public final ToolbarActionsView getToolbarActions() {
        if (toolbarActions == null)
            toolbarActions = (ToolbarActionsView) findViewInRoot(R.id.two_row_toolbar_actions);
        UiUtils.check(toolbarActions != null);
        return toolbarActions;
    }

    /**
     * Hides the header content and the root toolbar container, then posts a layout request on the
     * scroll decorator so it measures again after the change. Returns whether the root container
     * existed.
     */
    private boolean loadRecentFiles() {
        hideView(bottomContentView);
        boolean hidden = hideView(getRootContainer());
        getRootContainer().post(new Runnable() {
            @Override public void run() {
                ((View) getScrollDecorator()).requestLayout();
            }
        });
        toolbarVisibilityFlag = true;
        return hidden;
    }

    private boolean showToolbars() {
        // Returns false and changes nothing while any of the three flags is set; otherwise it
        // shows the header and root and returns whether the root existed.
        if (overlayActive || toolbarCollapsed || toolbarSuppressed)
            return false;
        showView(bottomContentView);
        boolean shown = showView(getRootContainer());
        toolbarVisibilityFlag = false;
        return shown;
    }

    protected final void refreshActions() {
        // Does nothing while a hide callback is pending; otherwise it only looks up and caches the
        // toolbar actions view.
        if (callbackPending)
            return;
        getToolbarActions();
    }

    protected final void cancelHideActions() {
        // Clears the pending flag and removes any queued hideActionsRunnable from the shared
        // handler.
        callbackPending = false;
        AppContext.handler.removeCallbacks(hideActionsRunnable);
        getFileTitleView();
    }

    private static boolean hideView(View view) {
        // Returns true for any non-null view, even one that was already gone, and false only for
        // null.
        if (view != null) {
            if (view.getVisibility() != View.GONE)
                view.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private static boolean showView(View view) {
        if (view != null) {
            if (view.getVisibility() != View.VISIBLE)
                view.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }
    public final void setHelperTitle(CharSequence helper) {
        TextView helperTitle = (TextView) findViewInRoot(R.id.helper_title);
        View actionsBar = (View) getToolbarActions();
        // Either shows the helper title with the actions bar hidden, or, when the text is null or
        // the helper view is missing, hides the helper and shows the actions bar.
        if (helper != null && helperTitle != null) {
            helperTitle.setText(helper);
            showView(helperTitle);
            hideView(actionsBar);
        }
        else {
            hideView(helperTitle);
            showView(actionsBar);
        }
    }

    private TextView getFileTitleView() {
        return (TextView) findViewInRoot(R.id.file_title);
    }

    private ProgressBar getProgressBar() {
        // The choice between bars is made once per cached value; resetProgress both changes
        // useInitialScreenProgress and clears the cache, so the next call follows the new setting.
        if (progressBar == null) {
            if (useInitialScreenProgress)
                progressBar = (ProgressBar) findViewInRoot(R.id.module_initial_screen_progressbar);
            else
                progressBar = (ProgressBar) findViewInRoot(R.id.two_row_progress_bar);
        }
        return progressBar;
    }

    /**
     * --------------------------------------------------------------------------------------- *
     * Busy Loading & Progress Bar -----------------------------------------------------------
     */
    @Override
    public final void setBusy(boolean busy) {
        ProgressBar progress = getProgressBar();
        if (progress == null)
            return;
        // INVISIBLE hides the bar but keeps its layout space, so nearby views do not shift.
        if (busy)
            progress.setVisibility(View.VISIBLE);
        else
            progress.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void setProgressIndeterminate(boolean indeterminate) {
        if (progressSuppressed)
            return;
        ProgressBar progress = getProgressBar();
        if (progress == null)
            return;
        progress.setIndeterminate(indeterminate);
    }

    @Override
    public final void setProgressPercent(int percent) {
        if (progressSuppressed)
            return;
        if (progressBar == null) {
            progressBar = getProgressBar();
        }
        if (progressBar == null)
            return;
        // Reaching the bar's max hides it instead of filling it: with a max of 100, a value of 100
        // calls setBusy(false), while 99 is stored as progress.
        if (percent == progressBar.getMax())
            setBusy(false);
        else
            progressBar.setProgress(percent);
    }

    @Override
    public void onChildActionModeStarted() {
        // Set first, so showToolbars cannot bring the toolbar back while the overlay is open.
        overlayActive = true;
        savedOverlayMode = getScrollDecorator().getOverlayMode();
        try {
            // If getState throws IllegalStateException, the value 2 is saved instead, and that
            // value is restored when the overlay finishes.
            savedEditorState = getScrollDecorator().getState();
        } catch (IllegalStateException e) {
            savedEditorState = 2;
        }

        // Overlay mode 0 is switched to 1 while the child mode runs, and the saved value is put
        // back in onChildActionModeFinished.
        if (savedOverlayMode == 0) {
            getScrollDecorator().setOverlayMode(1);
        }

        // While the child mode runs, the decorator is closed, the tabs are locked and every
        // toolbar item is disabled.
        getScrollDecorator().setClosed(true);
        tabsContainerView.setToolbarLocked(true);
        getTwoRowToolbar().setAllItemsEnabled(false);
        getTwoRowToolbar().onChildActionModeStarted();
    }

    @Override
    public void onChildActionModeFinished() {
        overlayActive = false;
        tabsContainerView.setToolbarLocked(false);
        getScrollDecorator().setOverlayMode(savedOverlayMode);
        // Undoes the start steps, restoring the saved overlay mode and then moving to the saved
        // state with animation.
        getScrollDecorator().setStateAnimated(savedEditorState, null, true, true);
        getTwoRowToolbar().setAllItemsEnabled(true);
        getTwoRowToolbar().onChildActionModeFinished();
        // The presenter hears about the closed overlay only if getPresenter has already created
        // it.
        if (contentController != null)
            contentController.onOverlayClosed();
    }

    public void restoreOverlay() {
        // Drops the stored action mode without finishing it and animates back to the saved
        // decorator state.
        actionMode = null;
        actionModeActive = false;
        getScrollDecorator().setStateAnimated(savedEditorState, null, true, true);
    }


    /**
     * --------------------------------------------------------------------------------------- *
     * Action Mode Callbacks -----------------------------------------------------------------
     */

    public final void endPendingHide() {
        // The flag is cleared before showToolbars, which would otherwise refuse to act.
        if (toolbarCollapsed) {
            toolbarCollapsed = false;
            showToolbars();
        }
    }

    public final void beginPendingHide() {
        // A pending hide is ignored while a stored action mode or a child overlay is active.
        if (actionMode == null && !overlayActive) {
            toolbarCollapsed = true;
            loadRecentFiles();
        }
    }

    /**
     *               ActionMode                   *
     */
    public final ActionMode startActionModeCallback(final ActionMode.Callback callback) {
        final FileOpenActivity activity = this.activity;
        // Returns null when there is no callback, the fragment is detached, or the call comes off
        // the main thread; otherwise it finishes any stored mode, notifies the activity listener
        // and starts a support action mode.
        if (callback == null || activity == null) {
            return null;
        }
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
            return null;
        clearActionMode();
        isSaveAsNeeded();
        return activity.startSupportActionMode(callback);
    }

    public ActionMode startActionModeWithTitle(ActionMode.Callback callback, CharSequence title) {
        if (callback == null) {
            return null;
        }
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
            return null;
        clearActionMode();
        isSaveAsNeeded();
        // The callback is wrapped together with this fragment and the result is stored, so the
        // back key and the cancel button can finish it.
        actionMode = getTwoRowToolbar().startActionMode(new ActionModeCallbackWrapper(callback, this), title);
        return actionMode;
    }

    private void isSaveAsNeeded() {
        FileOpenActivity activity = this.activity;
        // Notifies the activity only when it implements ActionModeListener; otherwise nothing
        // happens.
        if (activity instanceof ActionModeListener) {
            ((ActionModeListener) activity).onActionModeStarted();
        }
    }

    private void clearActionMode() {
        // Asks the stored mode to finish, then drops the reference so a new one can be stored.
        dismissActionMode();
        actionMode = null;
    }

    @Override
    public final void setToolbarSuppressed(boolean increase) {
        // Suppressing hides the toolbars; releasing calls showToolbars, which still refuses while
        // an overlay is active or a pending hide is in place.
        toolbarSuppressed = increase;
        if (toolbarSuppressed)
            loadRecentFiles();
        else
            showToolbars();

    }

    public final ToolbarHost getScrollDecorator() {
        // Searches on every call but caches only the first ToolbarHost it finds; it returns null
        // if the view is not a ToolbarHost and nothing was cached.
        View view = findViewInRoot(R.id.two_row_scroll_decorator);
        if (view instanceof ToolbarHost && scrollDecorator == null)
            scrollDecorator = (ToolbarHost) view;
        return scrollDecorator;
    }

    public final View findViewInRoot(int id) {
        // Requires decoratorView, which is set in onCreateView; calling this earlier fails on a
        // null reference.
        return decoratorView.findViewById(id);
    }

    protected final void showRecentFilesPopup(View anchor) {
        if (recentFilesAdapter == null)
            return;

        // The popup hangs from the anchor, is laid out against the window's decor view, and opens
        // with top-left gravity.
        new AnchoredListPopup(anchor, getActivity().getWindow().getDecorView(),
                recentFilesAdapter, new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Adds 1 to the clicked position to make up for the entry
                        // onRecentFilesLoaded removed.
                        openRecentFile(position + 1, id);
                    }
                })
                .show(Gravity.TOP | Gravity.LEFT);
    }

    public final void resetToolbar() {
        getTwoRowToolbar().reset();
    }

    /**
     * Finishes the current action mode when BACK is pressed.
     */
    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        // BACK is consumed only on ACTION_DOWN and only when a stored action mode was asked to
        // finish; ACTION_UP and all other keys go to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && dismissActionMode()) {
            return true;
        }
        return super.handleKeyEvent(event);
    }

    public final boolean dismissActionMode() {
        // This method asks the mode to finish but does not clear actionMode itself;
        // clearActionMode and restoreOverlay clear it.
        if (actionMode != null) {
            actionMode.finish();
            return true;
        } else
            return false;
    }


    /**
     * Returns the full-width title view.
     */
    public final TextView getTitleFullWidthView() {
        return (TextView) findViewInRoot(R.id.title_full_width);
    }

    @Override
    protected final ImageView getIconView() {
        return (ImageView) findViewInRoot(R.id.support_up);
    }

    /**
     * --------------------------------------------------------------------------------------- *
     * System Events - onResume, onPause etc -------------------------------------------------
     */

    @Override
    public void onResume() {
        // The flag is set and the toolbar, actions and presenter are resumed before super.onResume
        // runs.
        resumed2 = true;
        getTwoRowToolbar().onResumed();
        getToolbarActions().onResumed();
        if (contentController != null)
            contentController.onResume();

        hideBanderol();

        OurAppsLoader.updateBadges();
        // Starts a monetization dialog only when one is pending and none from this fragment is
        // already showing.
        if (monetizationTask == null && MonetizationUtils.isDialogPending()) {
            monetizationTask = new MonetizationDialog();
            showLaunchDialog(monetizationTask);
        }
        super.onResume();
    }

    public final T getPresenter() {
        // Created on first use; the lifecycle methods read the field directly, so they skip the
        // presenter until something has called this.
        if (contentController == null)
            contentController = createPresenter();
        return contentController;
    }

    public abstract T createPresenter();

    @Override
    public void onVisibilityChanged(boolean paused) {
        // The first call is dropped. After that, false stores the time and true calls
        // onVisibleAgain only if more than 200 ms have passed: for example, a stamp at 1000 and a
        // call at 1250 gives 250, so the presenter is told.
        if (skipNextPause) {
            skipNextPause = false;
            return;
        }
        if (!paused)  {
            pauseTimestamp = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - pauseTimestamp > 200) {
            if (contentController != null)
                contentController.onVisibleAgain();
        }
    }

    public final int getStatusBarHeight() {
        String model = FeatureFlags.getDeviceModel();
        if (model == null)
            model = Build.MODEL;
        // Uppercased with the English locale so the match does not depend on the device locale,
        // such as dotted and dotless i in Turkish.
        model = model.toUpperCase(Locale.ENGLISH);
        if (model.contains("SD4930UR"))
            return 0;

        // Checks in order: a real top inset wins, then fullscreen gives 0, then the platform
        // status_bar_height dimension, and finally 0 when that resource is missing.
        if (systemInsets.top > 0)
            return systemInsets.top;
        if (VersionCompatibilityUtils.get().isFullscreen(activity))
            return 0;

        final Resources res = getResources();
        int resId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0)
            return res.getDimensionPixelSize(resId);
        return 0;
    }

    public final int getNavigationBarWidth() {
        // Returns 0 when there is no navigation bar or when the fragment's resources and the
        // application's resources report different screen sizes.
        if (!hasNavigationBar(activity))
            return 0;
        Resources res = getResources();
        Configuration c1 = res.getConfiguration();
        Context ctx = AppContext.get();
        Configuration c2 = ctx.getResources().getConfiguration();
        if (c1.screenHeightDp != c2.screenHeightDp || c1.screenWidthDp != c2.screenWidthDp)
            return 0;
        boolean hasNav = false;
        int orientation = c1.orientation;
        // Only phones in landscape report a side bar width; tablets and portrait orientation
        // always get 0.
        if (!DialogUtils.isTablet(getActivity(), true)) {
            hasNav = orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        //check orientation changes to get side nav bar
        int res_id = 0;
        if (hasNav)
            res_id = res.getIdentifier("navigation_bar_width", "dimen", "android");

        if (res_id > 0)
            return res.getDimensionPixelSize(res_id);
        return 0;
    }

    /**
     * Check if navigation bar takes space in window.
     */
    private static boolean hasNavigationBar(Activity activity) {
        // The decision runs in order: null activity, fullscreen and one named model give false;
        // then settings from two manufacturers; then an override; then the platform flag; and last
        // a hardware key check.
        if (activity == null)
            return false;

        if (VersionCompatibilityUtils.get().isFullscreen(activity))
            return false;

        if ("ASUS Transformer Pad TF700T".equalsIgnoreCase(Build.MODEL))
            return false;

        boolean isTablet = DialogUtils.isTablet(AppContext.get(), true);
        Resources res = activity.getResources();

        // workarounds
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            // -1 marks the setting as unread, which is the case before API 17 or when the key is
            // missing, so the code falls through to the later checks.
            int flag = -1;
            {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        flag = Settings.Global.getInt(activity.getContentResolver(),
                                "navigationbar_hide_bar_enabled");
                    }
                } catch (Settings.SettingNotFoundException ignored) {
                }
                // This setting reads 0 as having a bar and 1 as having none; any other value goes
                // on to the next check.
                if (0 == flag)
                    return true;
                else if (1 == flag)
                    return false;
            }
        }

        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            int flag = -1;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    flag = Settings.System.getInt(activity.getContentResolver(), "enable_navbar");
            } catch (Settings.SettingNotFoundException ignored) {
            }
            // Here 1 means a bar and 0 means none, the reverse of the setting above.
            if (1 == flag)
                return true;
            else if (0 == flag)
                return false;
        }

        // A null override falls through; only an explicit true or false decides.
        Boolean navOverride = DialogUtils.getNavigationBarOverride();
        if (Boolean.TRUE.equals(navOverride))
            return true;
        else if (Boolean.FALSE.equals(navOverride))
            return false;

        int resId = res.getIdentifier("config_showNavigationBar", "bool", "android");

        boolean shouldBe0 = false;
        if (!isTablet && ("Alcatel".equalsIgnoreCase(Build.MANUFACTURER) || "TCL".equalsIgnoreCase(Build.MANUFACTURER)))
            shouldBe0 = true;
        if (!isTablet && "KYOCERA".equalsIgnoreCase(Build.MANUFACTURER))
            shouldBe0 = true;

        // On phones from the listed manufacturers, resId is forced to 0 so the hardware key check
        // decides instead of the platform flag.
        if (shouldBe0)
            resId = 0;

        if (resId > 0) {
            return res.getBoolean(resId);
        } else { // Check for keys
            // With no usable platform flag, a bar is assumed only when the device has neither a
            // permanent menu key nor a BACK key.
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            return !hasMenuKey && !hasBackKey;
        }
    }

    @Override
    public final void onConfigurationUpdated(Configuration config) {
        if (FeatureFlags.isDisplayTrackingEnabled()) {
            int smallestScreenWidthDp = 0;
            // Any throwable from reading the field is caught and leaves the value 0, which
            // triggers the fallback below.
            try {
                smallestScreenWidthDp = config.smallestScreenWidthDp;
            } catch (Throwable ignored) {
            }
            if (smallestScreenWidthDp == 0) {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                display.getMetrics(dm);
                // Falls back to the shorter side in dp: a 1080 by 1920 display at density 3 gives
                // min(1920, 1080) / 3 = 360.
                smallestScreenWidthDp = (int) (Math.min(dm.heightPixels, dm.widthPixels)
                        / dm.density);
            }
            AnalyticsTracker.trackEvent("Display",
                    "smallestScreenWidthDp", String.valueOf(smallestScreenWidthDp));
        }
        logDisplayMetrics();
    }

    @Override
    public final void onDisplayChanged() {
        logDisplayMetrics();
    }

    private void logDisplayMetrics() {
        if (FeatureFlags.isDisplayTrackingEnabled()) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getMetrics(dm);
            // Pixels are divided by density and truncated: 1080 by 1920 at density 2.625 gives
            // "411x731".
            int widthDp = (int) (dm.widthPixels / dm.density);
            int heightDp = (int) (dm.heightPixels / dm.density);
            String screenSize = String.format("%dx%d", widthDp, heightDp);
            AnalyticsTracker.trackEvent("Display", "screenSize", screenSize);
        }
    }

    /**
     * Banderol
     */

    public final void initBanderol() {
        // Shows the banderol with animation once, tied to the scroll decorator.
        if (!bannerLoaded) {
            banderolLayout.showWithAnimation(true, getScrollDecorator());
            bannerLoaded = true;
        }
    }

    public final void showInitialScreen(Component settings) {
        final Intent intent = getActivity().getIntent();
        // When either extra is set, the initial screen stays hidden, gets no touch handler and
        // progress is not switched to its bar.
        boolean fromSuite = intent.getBooleanExtra("IS_CALLED_FROM_OFFICE_SUITE", false);
        boolean fromCfMng = intent.getBooleanExtra("SKIP_MODULE_INITIAL_SCREEN", false);
        ModulesInitialScreen initialScreen = (ModulesInitialScreen) findViewInRoot(R.id.module_initial_screen);
        // The left padding matches the side navigation bar width, which getNavigationBarWidth
        // reports only on phones in landscape.
        initialScreen.setLeftPadding(getNavigationBarWidth());
        initialScreen.setComponent(settings);
        initialScreen.adjustLogoMargin(getActivity());
        if (!fromSuite && !fromCfMng) {
            initialScreen.setVisibility(View.VISIBLE);
            // Sends later progress updates to the initial screen's own bar.
            resetProgress(true);
            initialScreen.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A finger-down cancels loading and consumes the event; all other events pass
                    // through.
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        cancelLoading();
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            });
        }
    }

    private void dismissInitialScreenDelayed() {
        final ModulesInitialScreen initialScreen = (ModulesInitialScreen) findViewInRoot(R.id.module_initial_screen);
        // The dismiss delay is 1000 ms minus the time since the first draw: drawn 400 ms ago gives
        // 600 ms, drawn 1500 ms ago gives -500 and runs at once, and a zero stamp keeps the full
        // 1000 ms.
        long ts = initialScreen.getFirstDrawnTS();
        long aDelay = 1000L;
        if (ts != 0)
            aDelay -= (System.currentTimeMillis() - ts);

        Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                // Switches progress back to the toolbar bar before hiding the screen.
                resetProgress(false);
                initialScreen.setVisibility(View.GONE);
            }
        };
        // A delay of zero or less goes through postToActivity instead of a delayed post.
        if (aDelay > 0)
            initialScreen.postDelayed(dismiss, aDelay);
        else
            postToActivity(dismiss);
    }

    @Override
    public final void onRecentSaved(String title) {
        super.onRecentSaved(title);
        ModulesInitialScreen initialScreen = (ModulesInitialScreen) findViewInRoot(R.id.module_initial_screen);
        // While the initial screen is showing, it displays the download text and file name;
        // otherwise a separate dialog is opened.
        if (initialScreen.getVisibility() == View.VISIBLE) {
            initialScreen.setOperationString(String.format(getString(R.string.file_downloading2), ""));
            if (title != null)
                initialScreen.setFileName(title);
            initialScreen.adjustLogoMargin(getActivity());
        } else {
            downloadProgressDialog = new ProgressDialog(getActivity()) {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // BACK cancels loading and then still goes to the dialog's default key
                    // handling.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                        TwoRowFragment.this.cancelLoading();
                    return super.onKeyDown(keyCode, event);
                }
            };

            downloadProgressDialog.setMessage(getString(R.string.file_downloading_title));
            downloadProgressDialog.setIndeterminate(true);
            // Touches outside do not close the dialog, so BACK is the way to cancel from it.
            downloadProgressDialog.setCanceledOnTouchOutside(false);
            DialogUtils.showDialog(downloadProgressDialog);
        }
    }

    @Override
    public final void onDownloadProgress(int js) {
        super.onDownloadProgress(js);
        // The value is multiplied by 10 before use, so 5 becomes 50, and with a bar max of 100 a
        // value of 10 becomes 100 and hides the bar.
        setProgressPercent(js * 10);
    }

    @Override
    public final void onDownloadFinished() {
        super.onDownloadFinished();
        // While the initial screen is visible, only its delayed dismissal is scheduled and the
        // dialog field is left unchanged.
        if (((ModulesInitialScreen) findViewInRoot(R.id.module_initial_screen)).getVisibility() == View.VISIBLE) {
            dismissInitialScreenDelayed();
            return;
        }
        // Errors from dismiss are printed and ignored; the reference is cleared either way.
        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
            try {
                downloadProgressDialog.dismiss();
            } catch (Throwable t) {
                ThrowableExtension.printStackTrace(t);
            }
        }
        downloadProgressDialog = null;
    }

    protected final void resetProgress(boolean foruseInitialScreenProgressBar) {
        // Clears the cache, chooses which bar the next lookup returns, and turns progress updates
        // back on.
        progressBar = null;
        useInitialScreenProgress = foruseInitialScreenProgressBar;
        progressSuppressed = false;
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
        ((View) getScrollDecorator()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed step runs 1000 ms later and stops if the fragment has lost its
                // activity by then.
                if (activity == null) return;
                initBanderol();
                // Syncs now, or marks the sync pending while a modal task is running, for
                // onDialogFinished to retry.
                if (!modalTaskRunning) {
                    applyPendingSync();
                } else {
                    pendingSync = true;
                }
            }
        }, 1000);
        // Scheduled right away, separately from the delayed banderol and sync step.
        dismissInitialScreenDelayed();
    }

    @Override
    public final void onDialogFinished(LaunchDialog task, boolean success) {
        // Matched by reference, so only the dialog this fragment started clears the field.
        if (task == monetizationTask)
            monetizationTask = null;
        super.onDialogFinished(task, success);

        if (pendingSync && !modalTaskRunning)
            applyPendingSync();
    }

    private void applyPendingSync() {
        Activity activity = this.activity;
        // Syncs only when the activity is alive and not finishing, the view exists, the presenter
        // reports a sync is needed and SyncStateHelper allows it; otherwise pendingSync keeps its
        // value. getPresenter creates the presenter if needed.
        if (activity != null && !activity.isFinishing() && getView() != null &&
                getPresenter().isSyncNeeded() && SyncStateHelper.isSyncAllowed()) {
            getPresenter().sync();
            pendingSync = false;
        }
    }

    @Override
    public void onSaveFinished(boolean success, boolean canceled) {
        super.onSaveFinished(success, canceled);
    }

    @Override
    public void setEditable(boolean editableCurrentState) {
        super.setEditable(editableCurrentState);
    }

    @Override
    public final DrawerLayout getDrawerLayout() {
        if (navigationDrawerLayout == null)
            navigationDrawerLayout = (DrawerLayout) findViewInRoot(R.id.navigation_drawer_layout);
        return navigationDrawerLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in restoreInstanceState.
        outState.putBoolean("MSTwoRowsToolbarViewMode", toolbarViewMode);
        TwoRowsToolbar menu = getTwoRowToolbar();
        if (menu != null)
            outState.putSerializable("menu_state", menu.getCurrentState());
    }

    @Override
    public void onPanelOpened(View panel) {
        super.onPanelOpened(panel);
        // Uses the cached field, which getScrollDecorator fills in.
        scrollDecorator.refreshLayout();
    }

    @Override
    public void onPanelClosed(View panel) {
        super.onPanelClosed(panel);
    }


    /**
     * ----------------------------------------------------------------------------------------
     * All banners operations. ----------------------------------------------------------------
     */
    public final void updateMissingFontsBanner(List<String> fontNames) {
        // The reminder is given null first and then the new list.
        banderolLayout.updateReminder((List<String>) null);
        banderolLayout.updateReminder(fontNames);

        if (VersionCompatibilityUtils.supportsMissingFontsAgitation()) {
            String fontsList = MissingFontsAgitationBar.joinFontNames(fontNames);
            // The notifier shows only when a local fonts override exists and the joined font names
            // are not empty.
            if (FontsManager.hasLocalFontsOverride() && !TextUtils.isEmpty(fontsList))
                MissingFontsNotifier.show(getContext());
        }
    }

    public void refreshOnLicenseChange() {
        // Refreshes the banderol, shows any pending premium dialog only while resumed, and then
        // refreshes the file list.
        hideBanderol();
        if (resumed2) {
            LaunchDialog dialog = HomeBrowserActivity.getPendingPremiumDialog();
            if (dialog != null)
                showLaunchDialog(dialog);
        }
        refreshFileList();
    }

    @Override
    public void onLicenseChanged(boolean create, int activation) {
        super.onLicenseChanged(create, activation);
        refreshOnLicenseChange();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so anything checking it during pause sees the fragment as
        // no longer resumed.
        resumed2 = false;
        super.onPause();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // The presenter and tabs container are skipped when they have not been created yet.
        if (contentController != null) {
            contentController.onMultiWindowModeChanged(isInMultiWindowMode);
        }

        if (tabsContainerView != null) {
            tabsContainerView.setMultiWindow(isInMultiWindowMode);
        }

        ModulesInitialScreen initialScreen = (ModulesInitialScreen) findViewInRoot(R.id.module_initial_screen);
        // The logo margin is adjusted only while the initial screen is showing.
        if (initialScreen != null && initialScreen.getVisibility() == View.VISIBLE)
            initialScreen.adjustLogoMargin(getActivity());
    }

    private void hideBanderol() {
        if (banderolLayout != null) {
            banderolLayout.refreshActiveBar();
        }
    }


    public final boolean isMonetizationVisible() {
        FileOpenActivity activity = this.activity;
        if (activity == null)
            return false;

        // The configured action turns on at most one flag; "none" or an unknown value leaves all
        // false, and a compact configuration hides the item in every case.
        String action = MonetizationUtils.getActionBarItem();
        boolean canUpgrade = false;
        boolean canInvite = false;
        boolean canOurApps = false;
        if ("go_premium".equalsIgnoreCase(action)) {
            canUpgrade = PremiumManager.getInstance().getPremiumFeatures().canUpgradeToPremium() &&
                    SerialNumber2Office.enableUpgradeOnActionBar();
        } else if ("invite_friends".equalsIgnoreCase(action)) {
            canInvite = InvitesFragment.isInviteLinkAvailable();
        } else if ("our_apps".equalsIgnoreCase(action)) {
            canOurApps = OurAppsLoader.isOurAppsEnabled();
        } else if ("none".equalsIgnoreCase(action)) {
        }
        Configuration configuration = activity.getResources().getConfiguration();
        return !ViewUtils.isCompact(configuration) && (canUpgrade || canInvite || canOurApps);
    }

    public final void updateActionBarMenu(Menu menu, boolean postHoneycomb) {
        String action;
        // The action comes from the alternate source when postHoneycomb is true; "chats" counts
        // only when collaboration chats are enabled.
        if (postHoneycomb) {
            action = MonetizationUtils.getAlternateActionBarAction();
        } else {
            action = MonetizationUtils.getActionBarItem();
        }
        boolean canUpgrade = false, canInvite = false, canOurApps = false, canChats = false;
        if ("go_premium".equalsIgnoreCase(action)) {
            canUpgrade = PremiumManager.getInstance().getPremiumFeatures().canUpgradeToPremium() &&
                    SerialNumber2Office.enableUpgradeOnActionBar();
        } else if ("invite_friends".equalsIgnoreCase(action)) {
            canInvite = InvitesFragment.isInviteLinkAvailable();
        } else if ("our_apps".equalsIgnoreCase(action)) {
            canOurApps = OurAppsLoader.isOurAppsEnabled();
            MenuItem item = menu.findItem(R.id.our_apps_actionbar);
            if (item != null && canOurApps) {
                // The badge icon is applied only when our-apps is enabled and the menu contains
                // the item.
                android.graphics.drawable.Drawable badge = OurAppsLoader.getToolbarBadge();
                item.setIcon(badge);
            }
        } else if ("chats".equalsIgnoreCase(action) && CollaborationSettings.isChatsEnabled()) {
            canChats = true;
        } else if ("none".equalsIgnoreCase(action)) {
        }
        MenuUtils.setVisible(menu, R.id.go_premium_button_actionbar, canUpgrade);
        MenuUtils.setVisible(menu, R.id.invite_friends_actionbar, canInvite);
        MenuUtils.setVisible(menu, R.id.our_apps_actionbar, canOurApps);
        MenuUtils.setVisible(menu, R.id.chats_actionbar, canChats);
        // These three items are shown or hidden regardless of which monetization action was
        // chosen.
        MenuUtils.setVisible(menu, R.id.versions, isVersionsAvailable());
        MenuUtils.setVisible(menu, R.id.properties, isPropertiesAvailable());
        MenuUtils.setVisible(menu, R.id.share_link, isShareLinkVisible());
    }

    public final boolean handleActionBarItem(int itemId) {
        // The premium click is handled only for non-premium users; premium users fall through to
        // the later checks and get false.
        if ((itemId == R.id.go_premium_button_actionbar) && !PremiumManager.get().isPremium()) {
            AnalyticsTracker.trackEvent(getFileTypeName(), "menu",
                    "go_premium_button_actionbar");
            Analytics.event(PremiumManager.get().getPremiumFeatures().getEventClickGoPremium())
                    .param("clicked_by", "action_bar")
                    .send();
            GoPremium.start((Activity)
                    getActivity(), (Intent) null, (Feature) null, "Action bar");
            return true;
        } else if ((itemId == R.id.invite_friends_actionbar) && InvitesFragment.isInviteLinkAvailable()) {
            InvitesFragment.showInvitesDialog(getActivity());
            return true;
        } else if (itemId == R.id.our_apps_actionbar) {
            if (OurAppsLoader.isTrackingEnabled())
                Analytics.event("our_apps_icon_tapped").param("from", "Actionbar").send();
            OurAppsFragment.start(getActivity());
            return true;
        } else if (itemId == R.id.chats_actionbar) {
            // Users not logged in get the login screen with a target to continue to; users already
            // logged in go straight to openLoginTarget.
            if (!LoginManager2.get((Context) null).isLoggedIn()) {
                LoginManager2.get(getActivity()).showLogin(false, LoginPrefs.getDefaultLoginOption(),
                        "open_last_receiver_chat_on_login", 4);
            } else {
                openLoginTarget();
            }
            return true;
        } else if (itemId == R.id.properties) {
            // The properties item calls openChat.
            openChat();
            return true;
        } else if (itemId == R.id.versions) {
            // Versions and share link act and then return false here, while handleOverflowItem
            // returns true for the same ids.
            VersionsFragment.start(getActivity(), documentInfo._original.uri);
            return false;
        } else if (itemId == R.id.share_link) {
            onShareLink();
            return false;
        }
        return false;
    }

    public final boolean handleOverflowItem(int itemId) {
        // Same actions as in handleActionBarItem for these three ids, each reported as handled.
        if (itemId == R.id.properties) {
            openChat();
            return true;
        } else if (itemId == R.id.versions) {
            VersionsFragment.start(getActivity(), documentInfo._original.uri);
            return true;
        } else if (itemId == R.id.share_link) {
            onShareLink();
            return true;
        } else
            return false;
    }

    public final void updateOverflowMenu(Menu menu) {
        MenuUtils.setVisible(menu, R.id.versions, isVersionsAvailable());
        MenuUtils.setVisible(menu, R.id.properties, isPropertiesAvailable());
        MenuUtils.setVisible(menu, R.id.share_link, isShareLinkVisible());
    }

    private boolean isShareLinkVisible() {
        // Shown only when link sharing is enabled and the document is shareable.
        return CollaborationSettings.isShareLinkEnabled() && isShareable();
    }

    @Override
    public void onDestroy() {
        // The presenter is destroyed before the superclass, and only if it was ever created.
        if (contentController != null)
            contentController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected final void clearCaches() {
        super.clearCaches();
        hideBanderol();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Rect.set takes the insets in left, top, right, bottom order.
        systemInsets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // The padding update is posted so the lookup and padding run after the current insets
        // pass.
        if (systemInsets.left > 0 && DialogUtils.hasLeftNavigationBar(systemInsets)) {
            AppContext.handler.post(new Runnable() {
                @Override
                public void run() {
                    int padding = getNavigationBarWidth();
                    ModulesInitialScreen initialScreen = (ModulesInitialScreen) findViewInRoot(R.id.module_initial_screen);
                    initialScreen.setLeftPadding(padding);
                }
            });
        }
        // A relayout of the scroll decorator is posted on every inset change.
        AppContext.handler.post(new Runnable() {
            @Override public void run() {
                ((View) getScrollDecorator()).requestLayout();
            }
        });
        // Returned unconsumed.
        return insets;
    }

    @Override
    public final int getNavigationBarHeight() {
        final Activity activity = this.activity;
        if (activity == null || !hasNavigationBar(activity))
            return 0;

        final Resources res = activity.getResources();
        int orientation = res.getConfiguration().orientation;
        int res_id = 0;
        // Tablets use the portrait or landscape height dimension; phones report a height only in
        // portrait, since their landscape bar is measured as a width by getNavigationBarWidth.
        if (DialogUtils.isTablet(activity, true)) {
            res_id = res.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ?
                    "navigation_bar_height" : "navigation_bar_height_landscape",
                    "dimen", "android");
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                res_id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        }

        if (res_id > 0)
            return res.getDimensionPixelSize(res_id);
        return 0;
    }

    public final boolean isBusy() {
        // Busy while a child overlay is open or a stored action mode exists.
        return overlayActive || actionMode != null;
    }

    /**
     * An activity that implements this is told before each action mode starts.
     */
    public interface ActionModeListener {
        void onActionModeStarted();
    }


    /**
     * --------------------------------------------------------------------------------------- *
     * RECENT FILES ADAPTER ------------------------------------------------------------------
     */
    static final class RecentFilesAdapter extends DropDownList.Adapter<FileOpenFragment.RecentEntry> {

        /**
         * Maximum row width in pixels, read once from a dimension resource and applied to every
         * row.
         */
        int maxWidth;
        private List<FileOpenFragment.RecentEntry> files;

        public RecentFilesAdapter(Context ctx, List<FileOpenFragment.RecentEntry> files) {
            super(ctx, R.layout.msanchored_list_dropdown_item, files);
            this.files = files;
            maxWidth = ctx.getResources()
                    .getDimensionPixelSize(R.dimen.recent_files_popup_list_max_width);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final TextView view = (TextView) super.getView(position, convertView, parent);

            // Entries without a list entry show no icon; the others get an icon chosen from the
            // file extension.
            IListEntry file = files.get(position).entry;
            if (file != null) {
                view.setCompoundDrawablesWithIntrinsicBounds(
                        android.support.v7.content.res.AppCompatResources.getDrawable(
                                AppContext.get(), FileUtils.getFileIconRes(file.getExtension())
                        ), null, null, null
                );
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, null, null
                );
            }

            view.setMaxWidth(maxWidth);
            return view;
        }
    }
}

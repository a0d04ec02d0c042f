/*
 * Runs the file browser screen: onCreate builds the toolbar, drawer, FAB, controller and fragment
 * factory, and onPostCreate opens the intent's location on a fresh start. openLocation turns a URI
 * into a fragment through createFragment (settings and help first, then createSpecialFragment,
 * then the factory), fills its arguments and pushes it into the content container, hiding the
 * previous fragment behind a back-stack entry. Fragments report their location chain through
 * onLocationChanged, which sets the title, bread crumbs and menu; a back-stack listener does the
 * same for the fragment revealed on Back. Launch dialogs go through a FIFO queue, one shown at a
 * time, and each dismissal reaches onDialogDismissed, which shows the next. Static helpers start
 * editors and other apps for documents.
 */
package com.dalnevia.libfilemng;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevia.android.ui.fab.FabMenuController;
import com.dalnevia.libfilemng.drawer.DrawerAdapter;
import com.dalnevia.libfilemng.drawer.DrawerController;
import com.dalnevia.libfilemng.drawer.DrawerListener;
import com.dalnevia.libfilemng.fragment.DirFragmentFactory;
import com.dalnevia.libfilemng.fragment.DummyFragment;
import com.dalnevia.libfilemng.fragment.FileMngContainer;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.office.Component;
import com.dalnevia.office.OfficePreferences;
import com.dalnevia.office.DialogsFullScreenActivity;
import com.dalnevia.office.filesList.IListEntry;
import com.mb.login.ILogin;
import com.mb.login.LoginManager2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The file browser screen: a toolbar with the location's title, a side drawer, the content
 * container that holds one location fragment at a time, a FAB, and a queue of launch dialogs shown
 * one after another. Locations are opened by URI: createSpecialFragment, then the fragment factory,
 * make the fragment, and pushFragment shows it.
 */
public abstract class FileBrowserActivity extends PendingOpActivity implements FileMngContainer, LaunchDialog.DialogListener, DrawerListener,
        com.dalnevia.libfilemng.fragment.IFilesController {

    public static final String BROWSE = "com.dalnevia.libfilemng.FileBrowserActivity.BROWSE";
    private static final String TAG = "FileBrowser";
    /**
     * Static, so one value is shared by every instance through setAddOnsHidden and isAddOnsHidden.
     */
    private static boolean addOnsHidden;
    /** Whether the browser shown last was started to pick a file. */
    private static boolean pickerStarted;

    /**
     * AddToStack hides the shown fragment and adds the new one, recording a back-stack entry when
     * something was shown; Replace swaps the container's content with no back-stack entry.
     */
    public enum PushMode {
        AddToStack, Replace
    }

    /**
     * Refilled with the full location chain on each title update.
     */
    protected BreadCrumbs breadCrumbs = new BreadCrumbs();
    protected boolean pickerMode;
    protected boolean checkLoginAfterLicense;
    protected FabMenuController fabController;
    protected DrawerController drawerController;
    protected DrawerAdapter drawerAdapter;
    protected DrawerLayout drawer;
    protected boolean drawerOpened;
    protected ActionBarDrawerToggle drawerToggle;
    protected Intent pendingIntent;
    protected Dialog interstitialDialog;
    protected boolean loginRequested;
    protected boolean loginDialogShown;
    /**
     * Non-null while a queued dialog is showing; null means the queue is idle and the next
     * showQueuedDialog shows its dialog at once.
     */
    protected LaunchDialog currentDialog;
    /**
     * FIFO: dialogs are shown in the order they were queued, one at a time.
     */
    private final Queue<LaunchDialog> dialogQueue = new LinkedList<>();
    protected long launchTime;
    protected boolean browseOnResume;
    protected boolean browseStarted;
    /**
     * The fragment that last reported its location; the back-stack listener compares against it so
     * the same fragment is not reported twice.
     */
    protected Fragment lastFragment;
    /**
     * The last fragment pushed into the drive container; null while that container is empty.
     */
    protected Fragment driveBackStack;
    /**
     * The location being opened; location changes for other locations are stale until it shows.
     */
    protected Uri expectedUri;
    protected BrowserController controller;
    protected DirFragmentFactory fragmentFactory;
    /**
     * At most one request waits for a result; a newer one replaces it.
     */
    PermissionRequest pendingPermissionRequest;
    private List<LocationInfo> currentLocations;

    protected abstract int getLayoutId();

    /**
     * Opened by handleIntent when the intent has no data and the container is empty.
     */
    protected abstract Uri getDefaultUri();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wall-clock time at creation.
        launchTime = System.currentTimeMillis();
        // Both GET_CONTENT and PICK start the browser as a picker; any other action, or none,
        // browses.
        pickerMode = Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())
                || Intent.ACTION_PICK.equals(getIntent().getAction());
        // Copied into the static flag so isPickerMode answers without an instance; the browser
        // created last sets it.
        pickerStarted = pickerMode;
        setContentView(getLayoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Controller and factory exist before the drawer is set up and before handleIntent runs in
        // onPostCreate, since the menu and openLocation use them.
        controller = createController(this);
        fragmentFactory = createFragmentFactory();
        setupDrawer(toolbar);
        // The FAB is optional: without it fabController stays null and setFabVisible does nothing.
        View fab = findViewById(R.id.fab);
        if (fab != null) {
            fabController = new FabMenuController(this, fab);
        }
        // Back to an earlier location: the location shown again gives the title and the menu.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only a directory fragment other than the last reported one is taken. After Back
                // pops an entry, the revealed fragment becomes the expected location and refreshes
                // the title, crumbs and menu.
                Fragment shown = getCurrentFragment();
                if (shown instanceof BasicDirFragment && shown != lastFragment) {
                    expectedUri = ((BasicDirFragment) shown).getUri();
                    onLocationChanged(((BasicDirFragment) shown).getLocationChain(), shown);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onPostCreate matches the toggle's indicator to the drawer's restored open
        // or closed state.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        // Opens what the intent asks for, or the default location, once the subclass has set up
        // its views.
        if (savedInstanceState == null) {
            // On a restored instance the fragment manager brings back the fragments, so opening
            // the location again would push a second copy.
            handleIntent(getIntent());
        }
    }

    private void setupDrawer(Toolbar toolbar) {
        // Without a drawer layout there is no adapter, controller or toggle, and the drawer
        // methods check for null.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer == null)
            return;
        drawerAdapter = createDrawerAdapter();
        RecyclerView list = (RecyclerView) findViewById(R.id.navigation_drawer_list);
        if (drawerAdapter != null) {
            // The adapter's header controller sends entry clicks back to onDrawerEntryClicked.
            drawerController = drawerAdapter.header;
            drawerController.drawerListener = this;
            if (list != null) {
                list.setLayoutManager(new LinearLayoutManager(this));
                list.setAdapter(drawerAdapter);
            }
            drawerController.refresh();
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each opening refreshes the entries, so changes made while the drawer was closed
                // show up.
                drawerOpened = true;
                refreshNavigationDrawer();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerOpened = false;
            }
        };
        drawer.addDrawerListener(drawerToggle);
    }

    /**
     * The default gives no adapter, leaving the drawer list empty.
     */
    protected DrawerAdapter createDrawerAdapter() {
        return null;
    }

    public void refreshNavigationDrawer() {
        if (drawerController != null) {
            drawerController.refresh();
        }
    }

    public final boolean isDrawerOpen() {
        return drawer != null && drawer.isDrawerOpen(GravityCompat.START);
    }

    public void openDrawer() {
        if (drawer != null)
            drawer.openDrawer(GravityCompat.START);
    }

    @Override
    public void closeDrawer() {
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * A drawer entry was chosen: the drawer closes and its location opens.
     */
    @Override
    public void onDrawerEntryClicked(IListEntry entry) {
        closeDrawer();
        // No selection is passed; the entry's extra arguments are merged into the fragment's
        // arguments.
        navigateTo(entry.getUri(), null, entry.getXargs());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    protected BrowserController createController(FileBrowserActivity activity) {
        return new BrowserController(activity);
    }

    protected DirFragmentFactory createFragmentFactory() {
        return new DirFragmentFactory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored first so later getIntent calls see the new intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Opens the intent's location; without one, opens the default location when nothing is shown
     * yet.
     */
    protected void handleIntent(Intent intent) {
        // With data, that URI opens with the intent's extras merged into the fragment's arguments.
        // Without data, the default location opens only when the container is empty, so a
        // data-less intent to a running browser keeps its place.
        Uri uri = intent != null ? intent.getData() : null;
        if (uri != null) {
            openLocation(uri, null, intent.getExtras());
        } else if (getCurrentFragment() == null) {
            openLocation(getDefaultUri(), null, null);
        }
    }

    public void navigateTo(Uri uri, Uri selection, Bundle args) {
        openLocation(uri, selection, args);
    }

    @Override
    public void openUri(Uri uri, Uri selection, Bundle args) {
        navigateTo(uri, selection, args);
    }

    /**
     * Makes the fragment for the location and pushes it; a location that only starts another
     * screen gives a DummyFragment, which is not pushed.
     */
    @Override
    public void openLocation(Uri data, Uri selection, Bundle xargs) {
        // A null URI, a URI with no fragment, and a DummyFragment (which has already started
        // another screen) all push nothing.
        if (data == null)
            return;
        Fragment fragment = createFragment(data, data, null);
        if (fragment == null) {
            Log.w(TAG, "no fragment for " + data);
            return;
        }
        if (fragment instanceof DummyFragment)
            return;
        Bundle args = fragment.getArguments();
        // A fresh fragment without arguments gets a bundle naming the location. An added fragment
        // without arguments is left as is, and then selection and xargs are not applied.
        if (args == null && !fragment.isAdded()) {
            args = new Bundle();
            args.putParcelable("folder_uri", data);
            fragment.setArguments(args);
        }
        if (args != null) {
            if (selection != null)
                args.putParcelable("scrollToUri", selection);
            // xargs go in last, so they can override the folder_uri or scrollToUri set above.
            if (xargs != null)
                args.putAll(xargs);
        }
        // For a directory fragment the folder_uri argument wins over data: if data is A and xargs
        // set folder_uri to B, the expected location is B.
        expectedUri = fragment instanceof BasicDirFragment && args != null && args.getParcelable("folder_uri") != null
                ? (Uri) args.getParcelable("folder_uri") : data;
        pushFragment(fragment, PushMode.AddToStack);
        // Running the commit now makes getCurrentFragment return the new fragment as soon as
        // openLocation returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void openFragment(Fragment fragment) {
        // Unlike openLocation, this leaves the transaction pending and expectedUri unchanged.
        pushFragment(fragment, PushMode.AddToStack);
    }

    /** Whether the browser was started to pick a file (for another app) rather than to browse. */
    public static boolean isPickerMode() {
        // Static: gives the picker mode of the browser created last, not of a given instance.
        return pickerStarted;
    }

    /** Opens the premium screen for the product. */
    public void showPremiumScreen(String productId) {
        com.dalnevia.office.GoPremium.GoPremium.start(this, (Intent) null, (com.dalnevia.office.Feature) null, productId);
    }

    protected Fragment createSpecialFragment(Uri uri) {
        return null;
    }

    protected Fragment createFragment(Uri rootDir, Uri currentDir, String fileName) {
        // The drawer's Settings and Help/Feedback open the settings screen over this one.
        if (IListEntry.SETTINGS_URI.equals(rootDir) || IListEntry.HELP_FEEDBACK_URI.equals(rootDir)) {
            DialogsFullScreenActivity.showPreferences(this, IListEntry.SETTINGS_URI.equals(rootDir)
                    ? OfficePreferences.PreferencesMode.Settings : OfficePreferences.PreferencesMode.HelpFeedback);
            // The DummyFragment tells openLocation there is nothing to push.
            return new DummyFragment();
        }
        // A subclass fragment takes precedence, and the factory is asked only when
        // createSpecialFragment returns null. Null comes back when neither gives a fragment.
        Fragment fragment = createSpecialFragment(rootDir);
        if (fragment == null && fragmentFactory != null)
            fragment = fragmentFactory.createFragment(rootDir);
        return fragment;
    }

    /**
     * Shows the fragment in the content container. The shown fragment is hidden, not removed, and
     * with AddToStack the change goes on the back stack.
     */
    protected void pushFragment(Fragment fragment, PushMode mode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment current = getCurrentFragment();
        // Pushing the fragment that is already shown does nothing.
        if (current == fragment)
            return;
        if (mode == PushMode.Replace) {
            transaction.replace(R.id.content_container, fragment);
        } else {
            if (current != null)
                transaction.hide(current);
            transaction.add(R.id.content_container, fragment);
            // The first fragment gets no back-stack entry, so Back from it leaves the activity
            // rather than emptying the container.
            if (current != null)
                transaction.addToBackStack(null);
        }
        // Allows committing after the state was saved, at the risk of losing this change if the
        // activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * The fragment shown in the content container: the last added one that is not hidden.
     */
    public Fragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Scanning from the end finds the most recently added visible fragment; null entries and
        // fragments in other containers are skipped.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && f.isAdded() && !f.isHidden() && f.getId() == R.id.content_container)
                return f;
        }
        return null;
    }

    public Uri getCurrentLocation() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BasicDirFragment)
            return ((BasicDirFragment) fragment).getUri();
        return null;
    }

    public void refreshCurrentFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BasicDirFragment)
            ((BasicDirFragment) fragment).refresh();
    }

    protected void resetFragmentsIfNeeded() {
    }

    /**
     * The default treats no fragment as a root.
     */
    public boolean isRootFragment(Fragment fragment) {
        return false;
    }

    @Override
    public void onLocationChanged(List<LocationInfo> locationInfos, Fragment fragment) {
        // Remembered so the back-stack listener does not report this fragment again.
        lastFragment = fragment;
        currentLocations = locationInfos;
        // updateTitle reads the last element, so an empty or null chain leaves the title and
        // crumbs as they were.
        if (locationInfos != null && !locationInfos.isEmpty())
            updateTitle(locationInfos);
        updateLayout();
        invalidateOptionsMenu();
    }

    @Override
    public void updateLocations(List<LocationInfo> locationInfos, Fragment fragment) {
        // A hidden fragment that finishes loading later cannot change the title of the one shown.
        if (fragment == getCurrentFragment())
            onLocationChanged(locationInfos, fragment);
    }

    /**
     * The title is the last location's; the whole chain goes to the bread crumbs.
     */
    protected void updateTitle(List<LocationInfo> params) {
        breadCrumbs.setLocations(params);
        // For a chain Home, Documents, Work the crumbs hold all three and the title is Work.
        setTitle(params.get(params.size() - 1).title);
    }

    @Override
    public void setNavigationIcon(int resId) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            toolbar.setNavigationIcon(resId);
    }

    public void setShowBackArrow(boolean show) {
        // With the drawer indicator off, the toggle no longer takes Home, so onOptionsItemSelected
        // sends it to onBackPressed.
        if (drawerToggle != null)
            drawerToggle.setDrawerIndicatorEnabled(!show);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The controller is asked first and super runs either way, so the menu shows if either one
        // adds items.
        boolean created = controller != null && controller.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu) || created;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checked in order: the drawer toggle, then Home as Back, then the controller, then the
        // superclass.
        if (drawerToggle != null && drawerToggle.isDrawerIndicatorEnabled() && drawerToggle.onOptionsItemSelected(item))
            return true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (controller != null && controller.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it can pop a fragment or finish the activity.
        if (isDrawerOpen()) {
            closeDrawer();
            return;
        }
        super.onBackPressed();
    }

    // ---- dialog queue

    /**
     * Shows the dialog now, or after those already queued have been dismissed.
     */
    public void showQueuedDialog(LaunchDialog dialog) {
        // Null is ignored.
        if (dialog == null)
            return;
        dialogQueue.add(dialog);
        if (currentDialog == null)
            showNextDialog();
    }

    private void showNextDialog() {
        // poll gives null on an empty queue, which leaves currentDialog null and the queue idle.
        currentDialog = dialogQueue.poll();
        if (currentDialog != null) {
            // A finishing activity drops every queued dialog instead of showing one.
            if (isFinishing()) {
                dialogQueue.clear();
                currentDialog = null;
                return;
            }
            // The listener is set before show so the dialog's end comes back to onDialogDismissed.
            currentDialog.setListener(this);
            currentDialog.show(this);
        }
    }

    @Override
    public void onDialogDismissed(LaunchDialog dialog, boolean isFinishing) {
        // Ending the sign-in prompt lets requestLogin queue another.
        if (dialog instanceof InitialScreenDialog)
            loginDialogShown = false;
        // A dialog that is not the current one leaves the current dialog in place.
        if (dialog == currentDialog)
            currentDialog = null;
        // A dialog that ends the screen stops the queue, and the remaining dialogs are not shown.
        if (isFinishing) {
            finish();
            return;
        }
        if (currentDialog == null)
            showNextDialog();
    }

    // ---- login, license, EULA

    /**
     * Queues the sign-in prompt once.
     */
    protected void requestLogin(String email, String link) {
        // The pending request is cleared even when the prompt is already up, so a repeated request
        // is absorbed rather than kept.
        loginRequested = false;
        if (loginDialogShown)
            return;
        loginDialogShown = true;
        showLoginDialog(LoginManager2.get(this), email, link);
    }

    protected void showLoginDialog(ILogin login, String email, String link) {
        showQueuedDialog(new InitialScreenDialog(login, email, link, this));
    }

    protected void dismissLoginDialog() {
        // Only a prompt that is showing is dismissed; one still waiting in the queue stays there.
        if (currentDialog instanceof InitialScreenDialog)
            currentDialog.dismiss();
    }

    protected void onAccountChanged() {
        // Lets a subclass reset its fragments, then refreshes the drawer for the new account.
        resetFragmentsIfNeeded();
        refreshNavigationDrawer();
    }

    public void onLicenseChanged(boolean currentLicense, int prevLevel) {
        refreshNavigationDrawer();
    }

    public void updatePremiumUi() {
        refreshNavigationDrawer();
    }

    protected void refreshUi() {
        refreshNavigationDrawer();
        invalidateOptionsMenu();
    }

    protected void showEula() {
    }

    protected void onEulaAccepted() {
        refreshUi();
    }

    public static boolean isAddOnsHidden() {
        return addOnsHidden;
    }

    public static void setAddOnsHidden(boolean hidden) {
        addOnsHidden = hidden;
    }

    // ---- layout, FAB, bars

    protected ViewGroup getMainLayout() {
        return (ViewGroup) findViewById(R.id.main_layout);
    }

    protected void updateLayout() {
    }

    protected void ensureBottomNavigation() {
    }

    protected void updateMessagesBadge(int count) {
    }

    protected void onSearchVisibilityChanged(int visibility) {
    }

    protected View getSnackbarAnchor() {
        return null;
    }

    protected int getSnackbarContainerId(boolean barOnlyLayout) {
        return R.id.main_layout;
    }

    @Override
    public void showSnackbar(CharSequence title, CharSequence message, View.OnClickListener listener) {
        View container = findViewById(getSnackbarContainerId(false));
        if (container == null)
            return;
        // The message is the text and the title the action label; with no message, the title is
        // the text. With a listener but no title there is no action. For example, title Undo,
        // message Deleted and a listener give the text Deleted with an Undo action.
        Snackbar snackbar = Snackbar.make(container, message != null ? message : title, Snackbar.LENGTH_LONG);
        if (listener != null && title != null)
            snackbar.setAction(title, listener);
        snackbar.show();
    }

    @Override
    public int getAvailableHeight() {
        View main = findViewById(R.id.main_container);
        // 0 before layout, or when the layout has no main container.
        return main != null ? main.getHeight() : 0;
    }

    @Override
    public void setContentFits(boolean fits) {
    }

    public void setFabVisible(boolean visible) {
        if (fabController == null)
            return;
        if (visible)
            fabController.show();
        else
            fabController.hide();
    }

    protected void onFabItemSelected(MenuItem item) {
        // FAB items run through the same handlers as the options menu.
        onOptionsItemSelected(item);
    }

    protected void hideAdBanner() {
        View ad = findViewById(R.id.ad_layout);
        if (ad != null)
            ad.setVisibility(View.GONE);
    }

    protected void showAdBanner() {
        View ad = findViewById(R.id.ad_layout);
        if (ad != null)
            ad.setVisibility(View.VISIBLE);
    }

    public void setAdsEnabled(boolean enabled) {
        if (enabled)
            showAdBanner();
        else
            hideAdBanner();
    }

    // ---- opening files

    /**
     * An editor started from here is up: a loading dialog still shown is closed.
     */
    public void onEditorLaunched() {
        // Only a current LoadingDialog is closed; other dialogs stay.
        if (currentDialog instanceof LoadingDialog)
            currentDialog.dismiss();
    }

    public void onPickerStarted() {
        browseStarted = true;
    }

    protected void addFilterExtras(Intent intent) {
    }

    protected void startEditor(Intent intent, String analyticsModule) {
        // Always started as an editor, that is, in a new task.
        startIntent(intent, this, true);
    }

    protected void openPendingIntent(Intent intent) {
        openIntent(intent, null);
    }

    protected void openIntent(Intent intent, String analyticsModule) {
        if (analyticsModule != null)
            intent.putExtra("flurry_analytics_module", analyticsModule);
        startEditor(intent, analyticsModule);
    }

    /**
     * Opens a file with another app (VIEW of the URI with its type).
     */
    protected void openExternal(Uri uri, String mimeType, String analyticsModule, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // The receiving app gets read access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (extras != null)
            intent.putExtras(extras);
        // Not started as an editor, so no new task is forced.
        startIntent(intent, this, false);
    }

    /**
     * Starts the intent; an editor (inEditor) is started in a task of its own. Returns false when
     * no activity takes it.
     */
    public static boolean startIntent(Intent intent, Activity activity, boolean inEditor) {
        // The flag is added to the caller's own intent.
        if (inEditor)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent);
            return false;
        }
    }

    /**
     * Opens a document in the module its extension belongs to: a VIEW intent to that module's
     * launcher, or to any app when no module takes the extension.
     */
    public static boolean openDocument(Uri uri, String mimeType, String extension, Uri originalUri, String name,
                                       IListEntry entry, Activity activity, boolean isSaveDir, long launchTime,
                                       String analyticsModule, Bundle extras) {
        if (uri == null)
            return false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // An extension with a module targets that module's launcher directly. With a module but no
        // launcher, the intent stays implicit yet still starts in a new task.
        Component component = Component.getByExt(extension);
        if (component != null && component.launcher != null) {
            intent.setComponent(component.launcher);
        }
        if (name != null)
            intent.putExtra("com.dalnevia.office.OfficeIntent.FILE_NAME", name);
        if (originalUri != null)
            intent.putExtra("com.dalnevia.office.OfficeIntent.ORIGINAL_URI", originalUri.toString());
        if (analyticsModule != null)
            intent.putExtra("flurry_analytics_module", analyticsModule);
        if (extras != null)
            intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean started = startIntent(intent, activity, component != null);
        // The listener hears only about a start that succeeded, and gets originalUri when given,
        // else uri.
        if (started && activity instanceof com.dalnevia.office.files.FileOpenListener)
            ((com.dalnevia.office.files.FileOpenListener) activity).onFileOpened(name, (originalUri != null ? originalUri : uri).toString(), extension, launchTime, false);
        return started;
    }

    /**
     * Opens a file of the account's Cloud drive: the one at uri when given, otherwise the one with
     * the key of fileId (folder names it when fileId is null). False when there is nothing to open
     * or nothing takes it.
     */
    public static boolean openFile(com.fenlerel.connect.common.files.FileId folder, Activity activity, String accountId,
                                   boolean inEditor, String fileId, String uri, String name) {
        Uri target = null;
        // Precedence: uri, then fileId, then the folder's key. With uri and fileId null and a
        // folder keyed k, the target is the account URI with k appended. With all three null the
        // target is null and openDocument returns false.
        if (uri != null) {
            target = Uri.parse(uri);
        } else {
            String key = fileId != null ? fileId : (folder != null ? folder.getKey() : null);
            if (key != null)
                target = com.dalnevia.office.onlineDocs.CloudAccountUtils.getAccountUri(accountId).buildUpon().appendEncodedPath(key).build();
        }
        // Both the extension and the MIME type come from the name.
        String extension = com.fenlerel.util.FileUtils.getExtension(name);
        return openDocument(target, com.dalnevia.office.util.EmailUtils.getMimeType(name), extension, null, name, null,
                activity, false, System.currentTimeMillis(), null, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the shared request code with a waiting request counts. The request is cleared
        // before its callback, so the callback can set a new one.
        if (requestCode == PermissionRequest.REQUEST_CODE && pendingPermissionRequest != null) {
            PermissionRequest request = pendingPermissionRequest;
            pendingPermissionRequest = null;
            // Granted only when the first result is granted; an empty result, as when the request
            // is cancelled, counts as denied.
            request.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * The chain of locations above the current one, for the toolbar's bread crumbs.
     */
    public static class BreadCrumbs {
        public interface BreadCrumbsListener {
            void onBreadCrumbClicked(LocationInfo location);
        }

        /**
         * Holds a copy of the chain given to setLocations; getLocations hands out this live list.
         */
        private final List<LocationInfo> locations = new ArrayList<>();
        private BreadCrumbsListener listener;

        public void setBreadCrumbsListener(BreadCrumbsListener listener) {
            this.listener = listener;
        }

        public void setLocations(List<LocationInfo> infos) {
            locations.clear();
            if (infos != null)
                locations.addAll(infos);
        }

        public List<LocationInfo> getLocations() {
            return locations;
        }

        public void clear() {
            locations.clear();
        }
    }

    /**
     * Hears the fallback interstitial that a screen loads to show when it closes: loaded tells
     * whether there is one to show.
     */
    public static class AdListener implements com.mb.android.ads.InterstitialAdListener {
        public final android.app.Activity activity;
        public boolean loaded;

        public AdListener(android.app.Activity activity) {
            this.activity = activity;
        }
    }
}

/*
 * Base fragment for a folder view that works out its folder location, reports it to the enclosing
 * container, and pins home-screen shortcuts and shares entries. On attach it finds the
 * FileMngContainer; onStart passes it the location chain when the fragment is not hidden, and
 * onResume refreshes the navigation icon. The folder URI is read lazily, from the "folder_uri"
 * argument or else the last location, and then cached. A shortcut may first load a thumbnail on a
 * background thread, then build an icon, a launch intent and a pin request. Subclasses supply the
 * locations, loading and refresh, and override the boolean hooks.
 */
package com.dalnevia.libfilemng.fragment.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.mb.login.LoginManager2;
import com.fenlerel.android.AppContext;
import com.fenlerel.tasks.BackgroundTask;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.connect.common.files.FileId;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.FileShortcutLauncherActvitiy;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.libfilemng.fragment.FileMngContainer;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.NavigationListener;
import com.dalnevia.office.chat.ChatShareDialog;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BasicDirFragment extends Fragment implements DirViewHost {
    /**
     * 48 dp converted to pixels once, at class load. At
     * density 2.0 this gives 96 px. A later density change is not picked up.
     */
    private static final int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, AppContext.get().getResources().getDisplayMetrics());
    /**
     * Half of iconSize, so 48 px at density 2.0; entry icons without a thumbnail are drawn at this
     * size.
     */
    private static final int iconHalfSize;
    /**
     * Corner radius argument passed to roundCorners for thumbnails; 96 / 24 gives 4 px at density
     * 2.0.
     */
    private static final int overlaySize;
    /**
     * 16 dp in pixels, which is 32 px at density 2.0.
     */
    private static final int paddingPx;

    /**
     * Set in onAttach; updateNavigationIcon, onStart and showUpgradePrompt dereference it, so they
     * need the fragment attached.
     */
    protected FileMngContainer container;
    /**
     * Shows the folder-missing toast through this fragment, so it needs an activity when it runs.
     */
    public final Runnable missingFolderRunnable = new FolderMissingRunnable(this);
    /**
     * Both reload runnables wrap this fragment in ReloadRunnable and differ only in the boolean
     * flag.
     */
    public final Runnable refreshRunnable = new ReloadRunnable(this, false);
    public final Runnable adUpdateRunnable = new ReloadRunnable(this, true);
    public boolean loadOnStart = true;
    /**
     * Cache for getUri; null until the first call resolves it.
     */
    private Uri folderUri;
    /**
     * True from onStart until onStop.
     */
    private boolean started;

    static {
        iconHalfSize = iconSize / 2;
        overlaySize = iconSize / 24;
        paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, AppContext.get().getResources().getDisplayMetrics());
    }

    public boolean shouldShowFab() {
        return false;
    }

    public boolean usesListPadding() {
        return false;
    }

    /**
     * Copies the other fragment's chain, drops its last entry when shouldSkipLastLocation says so,
     * and stores it as this fragment's "location-prefix", which getLocationChain then puts in
     * front of this fragment's own last location. This fragment must already have arguments.
     */
    public void passLocationTo(Fragment fragment) {
        if (fragment instanceof BasicDirFragment) {
            List chain = ((BasicDirFragment) fragment).getLocationChain();
            if (this.shouldSkipLastLocation()) {
                chain.remove(chain.size() - 1);
            }

            this.getArguments().putParcelableArrayList("location-prefix", (ArrayList) chain);
        }
    }

    /**
     * With a stored prefix, the chain is the prefix plus only the last of getLocations; for prefix
     * [A, B] and locations [X, Y] it gives [A, B, Y]. Without one, an ArrayList from getLocations
     * is returned as the same instance, another list is copied, and null gives an empty list.
     */
    public final ArrayList<LocationInfo> getLocationChain() {
        if (this.getArguments() != null) {
            List prefix = this.getArguments().getParcelableArrayList("location-prefix");
            if (prefix != null) {
                // Room for the prefix plus the one appended location.
                ArrayList chain = new ArrayList(prefix.size() + 1);
                chain.addAll(prefix);
                List locations = this.getLocations();
                // getLocations must not be empty here.
                chain.add(locations.get(locations.size() - 1));
                return chain;
            }
        }

        List ownLocations = this.getLocations();
        if (ownLocations instanceof ArrayList) {
            return (ArrayList) ownLocations;
        } else {
            return ownLocations != null ? new ArrayList(ownLocations) : new ArrayList();
        }
    }

    public abstract List<LocationInfo> getLocations();

    public boolean shouldSkipLastLocation() {
        return false;
    }

    /**
     * Hook run by getUri each time it has no cached URI, before the arguments are read.
     */
    protected void onBeforeFolderLoad() {
    }

    /**
     * The "folder_uri" argument wins; without it the URI of the last location is used, and either
     * result is cached in folderUri for later calls.
     */
    public final Uri getUri() {
        if (this.folderUri != null) {
            return this.folderUri;
        } else {
            this.onBeforeFolderLoad();
            if (this.getArguments() != null) {
                this.folderUri = this.getArguments().getParcelable("folder_uri");
            }

            // Fall back to the last known location
            if (this.folderUri == null) {
                List locations = this.getLocations();
                // Needs a non-empty getLocations when no "folder_uri" argument is given.
                this.folderUri = ((LocationInfo) locations.get(locations.size() - 1)).uri;
            }

            boolean hasUri;
            if (this.folderUri != null) {
                hasUri = true;
            } else {
                hasUri = false;
            }

            UiUtils.assertTrue(hasUri);
            return this.folderUri;
        }
    }

    public Uri getCurrentFolderUri() {
        return this.getUri();
    }

    /**
     * Default throws; only subclasses that override it can map a name to a URI.
     */
    public Uri resolveUri(String name) {
        throw new UnsupportedOperationException();
    }

    public boolean supportsSelection() {
        return false;
    }

    public boolean supportsDrag() {
        return false;
    }

    public void setChangeListener(DirListing dirListing) {
    }

    public void onContentChanged2() {
    }

    protected boolean isAtRoot() {
        return false;
    }

    /**
     * Needs an AppCompatActivity. At the root it shows the back arrow, elsewhere the menu icon,
     * and it tells a FileBrowserActivity host which one is shown.
     */
    public void updateNavigationIcon() {
        if (((AppCompatActivity) this.getActivity()).getSupportActionBar() != null) {
            boolean showBack = this.isAtRoot();
            if (showBack) {
                this.container.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            } else {
                this.container.setNavigationIcon(R.drawable.ic_menu_white_24dp);
            }

            FragmentActivity activity = this.getActivity();
            if (activity instanceof FileBrowserActivity) {
                ((FileBrowserActivity) activity).setShowBackArrow(showBack);
            }

        }
    }

    public void setNavigationListener(NavigationListener listener) {
    }

    /**
     * Returns true after opening the premium URI in the container when the app is neither premium
     * nor trial, so the caller can stop its own action; otherwise returns false and does nothing.
     */
    protected final boolean showUpgradePrompt() {
        if (!AppContext.isPremium() && !AppContext.isTrial()) {
            this.container.openUri(IListEntry.PREMIUM_URI, null, null);
            return true;
        } else {
            return false;
        }
    }

    public boolean supportsSorting() {
        return true;
    }

    public abstract void loadEntries();

    public abstract void refresh();

    @Override
    public void onResume() {
        super.onResume();
        this.updateNavigationIcon();
    }

    @Override
    public void onStart() {
        // Set before super.onStart so the flag already reads true during the rest of start-up.
        this.started = true;
        super.onStart();
        // A hidden fragment does not report its location; container must already be set by
        // onAttach.
        if (!this.isHidden()) {
            this.container.onLocationChanged(this.getLocationChain(), this);
        }

    }

    public boolean hasPendingLoad() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The container is resolved on every attach, so a re-attached fragment picks up its new
        // host.
        this.container = findContainer(this);
    }

    /**
     * Returns the nearest parent fragment acting as container, or the activity otherwise.
     */
    public static FileMngContainer findContainer(Fragment fragment) {
        Fragment current = fragment;

        try {
            do {
                current = current.getParentFragment();
                if (current == null) {
                    return (FileMngContainer) fragment.getActivity();
                }
            } while (!(current instanceof FileMngContainer));

            return (FileMngContainer) current;
        } catch (ClassCastException e) {
            throw new IllegalStateException("FileMngContainer instance required", e);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        this.isMenuVisible();
        super.setMenuVisibility(menuVisible);
        if (this.isAdded()) {
        }
    }

    /**
     * Acts only when the item exists and its visible or enabled state differs from the wanted one.
     * Enabled is only written when the item is made visible, so hiding a visible, enabled item
     * leaves it enabled. An animated icon is started through a post to AppContext.handler when
     * enabled and stopped at once when not.
     */
    public static void updateMenuItem(Menu menu, int itemId, boolean visible, boolean enabled) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            if (item.isVisible() != visible || item.isEnabled() != enabled) {
                item.setVisible(visible);
                if (visible) {
                    item.setEnabled(enabled);
                }

                Drawable icon = item.getIcon();
                if (icon instanceof AnimationDrawable) {
                    AnimationDrawable animation = (AnimationDrawable) icon;
                    if (enabled) {
                        AppContext.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                animation.start();
                            }
                        });
                    } else {
                        animation.stop();
                    }
                }

            }
        }
    }

    public static void setMenuItemVisibleAndEnabled(Menu menu, int itemId, boolean visibleAndEnabled) {
        updateMenuItem(menu, itemId, visibleAndEnabled, visibleAndEnabled);
    }

    /**
     * Only for fragments with usesListPadding: List mode gets file_list_padding on the left and
     * right, every other mode gets 0, and the top and bottom padding are kept.
     */
    protected final void applyViewMode(DirViewMode mode, View view) {
        if (this.usesListPadding() && view != null) {
            int padding;
            if (mode == DirViewMode.List) {
                padding = (int) this.getResources().getDimension(R.dimen.file_list_padding);
            } else {
                padding = 0;
            }

            view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
        }

    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onStop() {
        // Cleared before super.onStop, mirroring onStart.
        this.started = false;
        super.onStop();
        this.isMenuVisible();
    }

    /**
     * An entry with a thumbnail has it loaded at iconSize by iconSize on the thread pool; a null
     * thumbnail falls back to the plain icon, otherwise the thumbnail gets rounded corners before
     * pinning. Entries without a thumbnail are pinned at once with their icon.
     */
    public final void createShortcut(final IListEntry entry) {
        if (entry.hasThumbnail()) {
            (new BackgroundTask() {
                @Override
                protected final void onPostExecute(Object result) {
                    Bitmap thumbnail = (Bitmap) result;
                    if (thumbnail == null) {
                        BasicDirFragment.this.createShortcutNow(entry);
                    } else {
                        thumbnail = BasicDirFragment.makeShortcutIcon(DialogUtils.roundCorners(thumbnail, BasicDirFragment.overlaySize));
                        BasicDirFragment.pinShortcut(entry, BasicDirFragment.this.getUri(), thumbnail);
                    }
                }

                @Override
                protected final Object runInBackground() {
                    return entry.getThumbnail(BasicDirFragment.iconSize, BasicDirFragment.iconSize);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            this.createShortcutNow(entry);
        }

    }

    /**
     * Renders the entry's icon at half the icon size, then wraps it like a thumbnail.
     */
    private void createShortcutNow(IListEntry entry) {
        Bitmap icon = makeShortcutIcon(DialogUtils.getBitmap(entry.getIcon(), iconHalfSize, iconHalfSize));
        pinShortcut(entry, this.getUri(), icon);
    }

    /**
     * Before API 26 the icon is drawn centered on the shortcut background.
     */
    private static Bitmap makeShortcutIcon(Bitmap icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return icon;
        } else {
            Bitmap background = DialogUtils.getBitmap(R.drawable.ic_shortcut, iconSize, iconSize);
            // The copy is a mutable ARGB_8888 bitmap so the Canvas can draw on it; the source is
            // recycled only when copy returned a different object.
            Bitmap mutable = background.copy(Bitmap.Config.ARGB_8888, true);
            if (mutable != background) {
                background.recycle();
            }

            background = mutable;
            Canvas canvas = new Canvas(background);
            // Centers the icon; a 48 px icon on a 96 px background is drawn at offset (96 - 48) /
            // 2 = 24, and a 96 px thumbnail at 0.
            canvas.drawBitmap(icon, (float) ((background.getWidth() - icon.getWidth()) / 2), (float) ((background.getHeight() - icon.getHeight()) / 2), new Paint());
            return background;
        }
    }

    /**
     * Entries that BaseEntry.isArchiveOpenable accepts open in the file browser with a BROWSE
     * intent and a flag telling a folder from an archive; every other entry opens through
     * FileShortcutLauncherActvitiy with a VIEW intent carrying the MIME type, extension, parent
     * URI and entry URI. Both kinds are marked "is-shortcut" before the pin request.
     */
    private static void pinShortcut(IListEntry entry, Uri parentUri, Bitmap icon) {
        Uri entryUri = FileEntryFactory.getEntryUri(null, entry);
        Intent intent;
        if (BaseEntry.isArchiveOpenable(entry, null)) {
            intent = new Intent("com.dalnevia.libfilemng.FileBrowserActivity.BROWSE", entryUri);
            intent.setComponent(DialogUtils.getFileBrowserComponent());
            if (entry.isDirectory()) {
                intent.putExtra("is-dir-shortcut", true);
            } else {
                intent.putExtra("is-archive-shortcut", true);
            }
        } else {
            intent = new Intent(AppContext.get(), FileShortcutLauncherActvitiy.class);
            intent.setDataAndType(entryUri, entry.getMimeType());
            intent.setAction("android.intent.action.VIEW");
            intent.putExtra("ext", entry.getExtension());
            intent.putExtra("parent-str-uri", parentUri.toString());
            intent.putExtra("entry-string-uri", entry.getUri().toString());
        }

        // A new task, because the shortcut starts from the launcher, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("is-shortcut", true);
        UiUtils.assertTrue(ActivityUtils.isIntentResolvable(intent));
        // The entry URI string is the shortcut id, so pinning the same entry again reuses that id.
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(AppContext.get(), entryUri.toString());
        if (UiUtils.assertTrue(icon != null)) {
            if (icon == null) {
                throw new IllegalArgumentException("Bitmap must not be null.");
            }

            builder.setIcon(IconCompat.createWithBitmap(icon));
        }

        builder.setLongLabel(entry.getName());
        builder.setShortLabel(entry.getName());
        builder.setIntents(new Intent[] { intent });
        ShortcutInfoCompat info = builder.build();
        Context context = AppContext.get();
        // An entry with an empty name throws IllegalArgumentException here instead of being
        // pinned.
        if (TextUtils.isEmpty(info.getShortLabel())) {
            throw new IllegalArgumentException("Shortcut much have a non-empty label");
        } else if (info.getIntents() != null && info.getIntents().length != 0) {
            boolean pinned;
            pinned = ShortcutManagerCompat.requestPinShortcut(context, info, null);

            if (pinned) {
                // The success toast is shown only below API 26; a failed request shows the failure
                // toast on any version.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Toast.makeText(AppContext.get(), R.string.create_shortcut_message, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(AppContext.get(), R.string.create_shortcut_failed_message, Toast.LENGTH_LONG).show();
            }

        } else {
            throw new IllegalArgumentException("Shortcut much have an intent");
        }
    }

    /**
     * Opens the chat share dialog with the entry's FileId, or with null when getFileId finds none;
     * it always reports the action as handled.
     */
    public final boolean shareEntry(final IListEntry entry) {
        FileId fileId = getFileId(entry, true);
        if (fileId != null) {
            DialogUtils.showDialog(new ChatShareDialog(this.getActivity(), entry, fileId));
        } else {
            DialogUtils.showDialog(new ChatShareDialog(this.getActivity(), entry, null));
        }

        return true;
    }

    /**
     * The entry's own FileId wins. Without one, a cloud URI, first resolved through
     * FileEntryFactory when resolve is true, yields an id built from its file key and the current
     * user id; a non-cloud entry without an id gives null.
     */
    public static FileId getFileId(IListEntry entry, boolean resolve) {
        FileId fileId = entry.getFileId();
        Uri uri;
        if (resolve) {
            uri = FileEntryFactory.resolveUri(entry.getUri(), true);
        } else {
            uri = entry.getUri();
        }

        if (fileId == null && FileEntryFactory.isCloudUri(uri)) {
            return CloudAccountUtils.createFileId(CloudAccountUtils.getFileKey(uri), LoginManager2.get((Context) null).getUserId());
        } else {
            return fileId;
        }
    }

    /**
     * Home is consumed only at the root, where it acts as a back press; elsewhere it returns false
     * so the caller handles it.
     */
    public boolean onHomeItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && this.isAtRoot()) {
            ((AppCompatActivity) this.getActivity()).onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns true when the fragment used the back press itself (e.g. to leave a sub-state).
     */
    public boolean handleBackPressed() {
        return false;
    }

    public boolean showsBottomNavigation() {
        return true;
    }

    public boolean isAppBarCollapsible() {
        return true;
    }

    public void scrollToTop() {
    }

    public boolean isFabSupported() {
        return this.shouldShowFab();
    }

    public boolean shouldShowAds() {
        return true;
    }

    /**
     * The container fragment this fragment lives in, or null when the activity holds it directly.
     */
    public Fragment getOwnerFragment() {
        return this.getParentFragment();
    }

    /**
     * Brings the ad rows up to date without reloading; adUpdateRunnable runs it.
     */
    protected void updateAds() {
    }

    @Override
    public boolean isThumbnailsEnabled() {
        return true;
    }

    @Override
    public boolean isGridSecured() {
        return false;
    }

    @Override
    public String toString() {
        // Calls getUri, which may run onBeforeFolderLoad and cache the URI.
        return this.getUri() + " " + super.toString();
    }
}

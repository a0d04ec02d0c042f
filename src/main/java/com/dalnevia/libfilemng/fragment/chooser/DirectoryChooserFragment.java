/*
 * Runs a full-screen dialog that lets the user pick a destination folder, a save name, or one or
 * more files, with the behaviour chosen by the ChooserMode in the serialized ChooserArgs. Folders
 * are shown as DirFragment children of a child fragment manager: openDirectory hands a uri to
 * DirNavigator, onNavigate builds a fragment with DirFragmentFactory, openFragment fills in its
 * arguments, and switchFragment puts it in the content container and pushes the previous folder on
 * the back stack. When onLocationChanged is called with a new location list, it records the
 * current fragment and path, then refreshes breadcrumbs and toolbar items through updateMenuState.
 * isWritable and isConfirmAllowed together decide whether the confirm button is enabled. Results
 * go to a ChooserCallbacks listener, and the dialog is dismissed when the callback returns true.
 */
package com.dalnevia.libfilemng.fragment.chooser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mb.login.LoginManager2;
import com.mb.mon.MonetizationUtils;
import com.fenlerel.PermissionResultCallback;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.android.AppContext;
import com.fenlerel.android.DestroyableActivity;
import com.fenlerel.android.UriHolder;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.config.ProductConfig;
import com.fenlerel.settings.SettingsStore;
import com.fenlerel.threads.FragmentRefresher;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.TypefaceUtils;
import com.dalnevia.android.ui.BreadCrumbs;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.libfilemng.BaseEntryMenuCallbacks;
import com.dalnevia.libfilemng.BreadCrumbsListener;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.PendingOpActivity;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.copypaste.ModalTaskManager;
import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.libfilemng.filters.FalseFilter;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.fragment.DavFragment;
import com.dalnevia.libfilemng.fragment.DirFragmentFactory;
import com.dalnevia.libfilemng.fragment.DirNavigator;
import com.dalnevia.libfilemng.fragment.FilesHost;
import com.dalnevia.libfilemng.fragment.IFilesController;
import com.dalnevia.libfilemng.fragment.LocalSearchEditText;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.MenuCallbacks;
import com.dalnevia.libfilemng.fragment.NavigationHost;
import com.dalnevia.libfilemng.fragment.WallpaperHelper;
import com.dalnevia.libfilemng.fragment.archive.rar.RarDirFragment;
import com.dalnevia.libfilemng.fragment.archive.zip.ZipDirFragment;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.libfilemng.fragment.base.DirFragment;
import com.dalnevia.libfilemng.fragment.base.DirSort;
import com.dalnevia.libfilemng.fragment.base.DirViewMode;
import com.dalnevia.libfilemng.fragment.base.LongPressMode;
import com.dalnevia.libfilemng.fragment.dialog.BaseDialogFragment;
import com.dalnevia.libfilemng.fragment.dialog.NameDialogFragment;
import com.dalnevia.libfilemng.fragment.ftp.FtpFragment;
import com.dalnevia.libfilemng.fragment.remoteshares.RemoteSharesFragment;
import com.dalnevia.libfilemng.fragment.root.RootDirFragment;
import com.dalnevia.libfilemng.fragment.samba.SambaFragment;
import com.dalnevia.libfilemng.library.LibraryFragment;
import com.dalnevia.libfilemng.premium.PremiumHelper;
import com.dalnevia.libfilemng.safpermrequest.FolderAndEntriesSafOp;
import com.dalnevia.office.AccountOperations;
import com.dalnevia.office.BuildInfo;
import com.dalnevia.office.ChooserHost;
import com.dalnevia.office.FileSaver;
import com.dalnevia.office.SharedOpsHandler;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.analytics.AnalyticsEvent;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.exceptions.NeedsStoragePermission;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.SDCardUnmountedException;
import com.dalnevia.office.offline.OfflineFilesStore;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.ui.FullscreenDialog;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.SystemUtils;
import com.dalnevia.office.util.EmailUtils;
import com.officeviewer.web.BackKeyInterceptor;

import java.io.File;
import java.util.List;

/**
 * Serves as the dialog, the files and navigation host of its child folder fragments, a wallpaper
 * helper listener and host, and the back-key interceptor of its own FullscreenDialog.
 */
public class DirectoryChooserFragment extends BaseDialogFragment implements DialogInterface.OnKeyListener, FilesHost, NavigationHost, WallpaperHelper.Listener, WallpaperHelper.Host, BackKeyInterceptor {

    public static SharedOpsHandler sharedOpsHandler;
    /**
     * In SaveAs, a typed name that contains any one of these characters makes isConfirmAllowed
     * return false, so the confirm button stays disabled.
     */
    public static final Character[] INVALID_FILENAME_CHARS = {'/', '\\', '?', '*', '"', ':', '<', '>', '|'};

    /**
     * Deserialized from the "args-key" argument in onCreate and then changed in place by onCreate
     * and onCreateView: initialDir, fileName, enabledFilter and extOriginal may all be rewritten
     * before the first folder opens.
     */
    public ChooserArgs _args;
    private BreadCrumbs _breadCrumbs;
    /**
     * The folder now on top of the child container. It is set by switchFragment, onLocationChanged
     * and the clearBackStack path of onNavigate, or read back from the child manager after a
     * restore. Many methods dereference it without a null check, so they rely on a folder having
     * been opened first.
     */
    private DirFragment _currentFragment;
    private TextView _confirmButton;
    private Button _cancelButton;
    private EditText _fileNameEdit;
    private TextView _fileNameExtView;
    private MenuCallbacks _menuCallbacks;
    /**
     * Updated only by onSelectionChanged in PickMultipleFiles mode; isConfirmAllowed requires it
     * to be above zero in that mode.
     */
    private int _selectedCount;
    private FullscreenDialog _dialog;
    /**
     * The breadcrumb path from onLocationChanged, whose last element is the current folder. The
     * Move check in isConfirmAllowed, the wallpaper analytics in openEntry and the login check in
     * onResume all read that last element.
     */
    private List<LocationInfo> _locations;
    /**
     * Created lazily by getModalTaskManager on first use and kept for the life of the fragment.
     */
    private ModalTaskManager _modalTaskManager;

    /**
     * Each method whose result is boolean returns true when the chooser should close; every caller
     * in this class dismisses the dialog only on true. onCancelled returns nothing, and the cancel
     * button dismisses the dialog after calling it either way.
     */
    public interface ChooserCallbacks {
        boolean onFileChosen(Uri uri, Uri targetUri, IListEntry entry, String mimeType, String ext, String name);

        boolean onFilesChosen(IListEntry[] entries);

        boolean onFolderChosen(Uri uri);

        void onCancelled();
    }

    @Override
    protected final String getDialogTag() {
        return "com.dalnevia.libfilemng.fragment.chooser.DirectoryChooserFragment.TAG";
    }

    @Override
    public Fragment getDirectoryFragment() {
        return getCurrentDirFragment();
    }

    /**
     * In SaveAs, a target with the "file" scheme is not reported to the callback directly. The
     * button handler creates this op and calls perform, and execute later reports the chosen
     * folder, target uri and name, then dismisses the chooser when the callback returns true.
     */
    private static class SaveRequestOp extends FolderAndEntriesSafOp {
        private final UriHolder _intentUri = new UriHolder();
        private String _mimeType;
        private String _ext;
        private String _name;
        /**
         * Being transient, this reference is not kept when the op is serialized, so a restored op
         * finds it null and execute does nothing.
         */
        private final transient DirectoryChooserFragment _directory;

        /**
         * The folder uri goes into the inherited folder holder and the target file uri into
         * _intentUri, so execute can read both back when it runs.
         */
        protected SaveRequestOp(Uri folderUri, Uri targetUri, IListEntry entry, String mimeType, String ext, String name, DirectoryChooserFragment directory) {
            folder.uri = folderUri;
            _intentUri.uri = targetUri;
            // A single empty slot, so execute always passes a null entry for a new file.
            entryArr = new IListEntry[]{null};
            _mimeType = mimeType;
            _ext = ext;
            _name = name;
            _directory = directory;
        }

        @Override
        protected final void execute(PendingOpActivity activity) {
            if (_directory == null) {
                return;
            }
            // entryArr[0] is the null slot set in the constructor, so the callback receives no
            // existing entry for the new file.
            boolean dismiss = _directory.getChooserCallbacks().onFileChosen(folder.uri, _intentUri.uri, entryArr[0], _mimeType, _ext, _name);
            if (dismiss) {
                _directory.dismiss();
            }
        }
    }

    /**
     * Shorthand for newInstanceFor with onlyMsCloud off and no enabled filter.
     */
    public static DirectoryChooserFragment newInstance2(ChooserMode mode, Uri initialDirUri) {
        return newInstanceFor(mode, initialDirUri, false, null);
    }

    /**
     * Builds a fresh ChooserArgs, where useSdCards is always true, and stores it under "args-key".
     * onCreate reads it back from that key, so the key must match in both places.
     */
    public static DirectoryChooserFragment newInstanceFor(ChooserMode mode, Uri initialDirUri, boolean onlyMsCloud, FileExtFilter enabledFilter) {
        final ChooserArgs args = new ChooserArgs();
        args.initialDir.uri = initialDirUri;
        args.setMode(mode);
        args.useSdCards = true;
        args.onlyMsCloud = onlyMsCloud;
        args.enabledFilter = enabledFilter;

        // My Documents is offered only when RootDirFragment returns a real uri. Uri.EMPTY means
        // there is none, and then includeMyDocuments keeps its default.
        Uri myDocUri = RootDirFragment.getMyDocumentsUri();
        if (!myDocUri.equals(Uri.EMPTY)) {
            args.myDocuments.uri = myDocUri;
            args.includeMyDocuments = true;
        }

        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args_bundle = new Bundle();
        args_bundle.putSerializable("args-key", args);
        fragment.setArguments(args_bundle);
        return fragment;
    }

    /**
     * Unlike newInstanceFor, the caller's args are stored exactly as given, with no My Documents
     * or SD card defaults filled in.
     */
    public static DirectoryChooserFragment newInstanceFromArgs(final ChooserArgs args) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();

        Bundle args_bundle = new Bundle();
        args_bundle.putSerializable("args-key", args);
        fragment.setArguments(args_bundle);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current folder uri; onCreate copies it back into _args.initialDir when the
        // fragment is recreated.
        outState.putParcelable("CURRENT_DIRECTORY", _currentFragment.getUri());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The "picker" text is the marker that isPickerDialog checks to recognise this dialog.
        _dialog = new FullscreenDialog(getActivity());
        _dialog.text = "picker";
        // Back presses on the dialog go to this fragment as a BackKeyInterceptor, which ends up in
        // showExitConfirm and goBack.
        _dialog.setBackHandler(this);

        // ShowVersions and PendingUploads get the toolbar configured with false; every other mode
        // passes true.
        _dialog.configureToolbar((ChooserMode.ShowVersions != _args.getMode() && ChooserMode.PendingUploads != _args.getMode()));

        _dialog.useFixedWidth = DialogUtils.useFixedWidth(_dialog.getContext(), false);
        // A tap outside cancels the dialog without going through the cancel button, so onCancelled
        // is not called on that path.
        _dialog.setCanceledOnTouchOutside(true);
        return _dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The args are read before super.onCreate so the folder-mode filter below is in place
        // before anything else uses them.
        _args = (ChooserArgs) DialogUtils.getSerializable(getArguments(), "args-key");

        // These modes choose a folder, not a file, so the enabled filter must be either absent or
        // a FalseFilter. An absent filter is replaced with a FalseFilter, which openFragment then
        // passes to every folder as fileEnableFilter.
        if (_args.getMode() == ChooserMode.Move ||
                _args.getMode() == ChooserMode.Unzip ||
                _args.getMode() == ChooserMode.PickFolder ||
                _args.getMode() == ChooserMode.CopyTo) {
            UiUtils.assertTrue(_args.enabledFilter == null || (_args.enabledFilter instanceof FalseFilter));

            if (_args.enabledFilter == null) {
                _args.enabledFilter = new FalseFilter();
            }
        }

        super.onCreate(savedInstanceState);

        if (getArguments() == null)
            throw new IllegalArgumentException("You must create DirectoryChooserFragment via newInstance().");

        // After a restore, the folder saved by onSaveInstanceState replaces the original initial
        // directory.
        if (savedInstanceState != null) {
            _args.initialDir.uri = savedInstanceState.getParcelable("CURRENT_DIRECTORY");
        }

        // Strips one leading dot so the value matches the bare entries of extArr. For example,
        // ".docx" becomes "docx", which onCreateView later turns back into the ".docx" label.
        if (_args.extOriginal != null && _args.extOriginal.startsWith(".")) {
            _args.extOriginal = _args.extOriginal.substring(1);
        }

        // An options menu is only needed when the fragment is embedded rather than shown as a
        // dialog, since the dialog has its own toolbar menu.
        if (!getShowsDialog()) {
            setHasOptionsMenu(true);
        }
    }

    public static String getLastSegment(final Uri uri) {
        return uri.getLastPathSegment();
    }

    public static Uri getParentUri(final Uri uri) {
        final Uri.Builder builder = uri.buildUpon();
        builder.path("");
        final List<String> segments = uri.getPathSegments();
        for (int i = 0, size = segments.size() - 1; i < size; i++) {
            final String seg = segments.get(i);
            builder.appendPath(seg);
        }
        return builder.build();
    }

    /**
     * The listener is looked up on every call instead of being cached, so it follows the current
     * host.
     */
    private ChooserCallbacks getChooserCallbacks() {
        return findListener(ChooserCallbacks.class, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutInflater layoutInflaterLocal = LayoutInflater.from(getActivity());
        final View rootView = layoutInflaterLocal.inflate(R.layout.directory_chooser, container, false);

        _confirmButton = (TextView) rootView.findViewById(R.id.btnConfirm);
        _cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        _menuCallbacks = new DirectoryChooserFragment.EntryMenuCallbacks();
        _fileNameEdit = (EditText) rootView.findViewById(R.id.file_name_edit);
        _fileNameExtView = (TextView) rootView.findViewById(R.id.file_name_ext);
        final View footer = rootView.findViewById(R.id.footer);
        View fileNameEditBorder = rootView.findViewById(R.id.file_name_edit_border);
        View footerBorder = rootView.findViewById(R.id.footer_border);
        _breadCrumbs = (BreadCrumbs) rootView.findViewById(R.id.breadcrumbs);

        _breadCrumbs.setFcTabletToolbar(false);

        ViewUtils.show(rootView.findViewById(R.id.breadcrumb_layout));

        // The breadcrumbs drive the child fragment manager, the same one switchFragment and goBack
        // use, so tapping a crumb and pressing back act on a single back stack.
        final BreadCrumbsListener breadCrumbsListener = new BreadCrumbsListener(
                _breadCrumbs, getChildFragmentManager(), this);
        _breadCrumbs.setBreadCrumbsListener(breadCrumbsListener);
        _breadCrumbs.setViewsFocusable(true);
        _breadCrumbs.setFocusable(true);

        _breadCrumbs.setPhoneBreadcrumbLastIcon(!_args.onlyMsCloud ? 1 : 0);

        TypefaceUtils.setTypeface(_cancelButton, "Roboto-Medium");
        TypefaceUtils.setTypeface(_confirmButton, "Roboto-Medium");

        // A "templates" start location is dropped here so that the fallback below picks a real
        // folder instead.
        if (_args.initialDir.uri != null && _args.initialDir.uri.getScheme().equals("templates")) {
            _args.initialDir.uri = null;
        }

        // Falls back when there is no initial directory, when it lies in the app's cache or data
        // directory, or when it is an account that no longer exists. The order is saveAsDir first
        // (cleared when it is an isMsCloudUri location and the user is not logged in), then My
        // Documents, then ROOT_URI.
        if ((_args.initialDir.uri == null)
                || _args.initialDir.uri.toString().startsWith("file://" + AppContext.get().getCacheDir().getAbsolutePath())
                || _args.initialDir.uri.toString().startsWith("file://" + Environment.getDataDirectory().getAbsolutePath())
                || (_args.initialDir.uri.getScheme().equals("account") && !FileEntryFactory.getAccountOperations().accountExist(_args.initialDir.uri))) {

            if (_args.saveAsDir.uri != null && FileEntryFactory.isMsCloudUri(_args.saveAsDir.uri) && !LoginManager2.get(AppContext.get()).isLoggedIn())
                _args.saveAsDir.uri = null;

            if (_args.saveAsDir.uri != null)
                _args.initialDir.uri = _args.saveAsDir.uri;
            else if (_args.myDocuments.uri != null)
                _args.initialDir.uri = _args.myDocuments.uri;
            else {
                _args.initialDir.uri = IListEntry.ROOT_URI;
            }
        }

        // An empty or null file name is replaced by the localized untitled name before it is shown
        // in the SaveAs field.
        if (TextUtils.isEmpty(_args.fileName)) {
            _args.fileName = getResources().getString(R.string.untitled_file_name);
        }

        // Confirm acts by mode: SaveAs builds a file name and target uri, PickMultipleFiles
        // reports the selection, PickFile does nothing, and every other mode reports the current
        // folder.
        _confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (_args.getMode() == ChooserMode.SaveAs) {
                    // The name is the trimmed text plus the extension label: " Report " with
                    // ".docx" gives "Report.docx"; a name typed with one of the offered types
                    // ("Report.odt") is taken as it is. The extension and MIME type are then taken
                    // from that full name.
                    final String typed = _fileNameEdit.getText().toString().trim();
                    final String fileName = _args.extArr != null && _args.extArr.contains(FileUtils.getExtension(typed).replaceFirst("^\\.", ""))
                            ? typed : typed + _fileNameExtView.getText().toString();

                    final String ext = FileUtils.getExtension(fileName);
                    final String mimeType = EmailUtils.getMimeTypeForExtension(ext);

                    boolean overwrite = false;
                    // A name clash is found by looking the name up among the entries listed in the
                    // current folder.
                    IListEntry existingEntry = _currentFragment.findEntry(fileName);
                    if (existingEntry != null) {
                        overwrite = true;
                    }
                    /* an off-line copy with the same name counts as an existing file too */
                    final Uri uri = _currentFragment.getUri().buildUpon().appendPath(fileName).build();
                    if (FileEntryFactory.isMsCloudUri(uri) && OfflineFilesStore.getInstance().findFile(uri, false) != null) {
                        overwrite = true;
                    }

                    // On a clash the user must approve an overwrite; OK runs the same save path as
                    // the no-clash branch below, and Cancel leaves the chooser open.
                    if (overwrite) {
                        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.overwrite_dialog_title)).setMessage(getString(R.string.overwrite_dialog_message, fileName)).setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Uri folderUri = _currentFragment.getUri();
                                        // Local files go through SaveRequestOp after the soft
                                        // keyboard is hidden. Any other scheme reports the choice
                                        // to the callback straight away.
                                        if ("file".equals(uri.getScheme())) {
                                            VersionCompatibilityUtils.get().hideSoftInput(getView());
                                            new SaveRequestOp(folderUri, uri, null, mimeType, ext, fileName, DirectoryChooserFragment.this).perform((PendingOpActivity) getActivity());
                                        } else {
                                            boolean dismiss = getChooserCallbacks().onFileChosen(folderUri, uri, null, mimeType, ext, fileName);
                                            if (dismiss) {
                                                DirectoryChooserFragment.this.dismiss();
                                            }
                                        }
                                    }
                                }
                        ).setNegativeButton(getString(R.string.cancel), null).show();
                        return;
                    } else {
                        Uri folderUri = _currentFragment.getUri();
                        if ("file".equals(uri.getScheme())) {
                            VersionCompatibilityUtils.get().hideSoftInput(getView());
                            new SaveRequestOp(folderUri, uri, null, mimeType, ext, fileName, DirectoryChooserFragment.this).perform((PendingOpActivity) getActivity());
                        } else {
                            boolean dismiss = getChooserCallbacks().onFileChosen(folderUri, uri, null, mimeType, ext, fileName);
                            if (dismiss) {
                                DirectoryChooserFragment.this.dismiss();
                            }
                        }
                        return;
                    }
                } else if (_args.getMode() == ChooserMode.PickFile) {
                    // a single file is picked by opening it, not by confirming
                } else if (_args.getMode() == ChooserMode.PickMultipleFiles) {
                    // Only entries selected in the current folder are reported; a selection made
                    // in other folders is not collected here.
                    IListEntry[] files = _currentFragment.getSelectedEntries();
                    boolean dismiss = getChooserCallbacks().onFilesChosen(files);
                    if (dismiss) {
                        DirectoryChooserFragment.this.dismiss();
                    }
                } else if (_currentFragment != null) {
                    boolean dismiss = getChooserCallbacks().onFolderChosen(_currentFragment.getUri());
                    if (dismiss) {
                        DirectoryChooserFragment.this.dismiss();
                    }
                }
            }
        });

        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Listeners hear about the cancel before the dialog closes, and
                // dismissAllowingStateLoss lets this work even after the state has been saved.
                getChooserCallbacks().onCancelled();
                dismissAllowingStateLoss();
            }
        });

        // The toolbar arrow or close icon behaves like the back key: it leaves the current folder,
        // and closes the chooser when none is left.
        _dialog.setNavigationListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goBack();
            }
        });

        // Returns true only for items it handled, so that unhandled items fall through to the
        // toolbar's default handling.
        _dialog.setMenu(R.menu.directory_chooser_menu, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (item.getItemId() == R.id.fc_item && (_currentFragment != null) && (_currentFragment.getUri() != null)) {
                    final Uri uri = _currentFragment.getUri();
                    final FragmentActivity activity = getActivity();
                    if (activity != null && !activity.isFinishing())
                        FileSaver.openInFc(uri, null, activity, 2);
                } else if (item.getItemId() == R.id.new_folder_item) {
                    // At the root, the new-folder item adds a place instead of a folder. Nothing
                    // happens unless PremiumHelper is enabled; then it opens the add-account
                    // screen when "SupportClouds" is enabled, or else the remote files list. The
                    // remote files list itself gets no action, and any other folder shows the name
                    // dialog with menu_new_folder.
                    if (_currentFragment.getUri().equals(IListEntry.ROOT_URI)) {
                        if (!PremiumHelper.isEnabled())
                            return false;
                        if (BuildInfo.isEnabled("SupportClouds")) {
                            BuildInfo.openAddCloudAccount(getActivity());
                        } else {
                            DirNavigator.openDirectory(DirectoryChooserFragment.this, IListEntry.REMOTE_FILES_URI, null, null);
                        }
                    } else if (!_currentFragment.getUri().equals(IListEntry.REMOTE_FILES_URI)) {
                        NameDialogFragment.newInstance(R.id.menu_new_folder, null, null, null).showIn(_currentFragment);
                    }
                } else if (item.getItemId() == R.id.remote_add_item && _currentFragment != null && _currentFragment.getUri() != null) {
                    Uri uri = _currentFragment.getUri();
                    // The add item works only on the four server list uris, each with its own
                    // add-server dialog; anywhere else it is reported as unhandled.
                    if (uri.equals(IListEntry.FTP_URI))
                        FtpFragment.INST.addServer(_currentFragment);
                    else if (uri.equals(IListEntry.SMB_URI))
                        SambaFragment.INST.addServer(_currentFragment);
                    else if (uri.equals(IListEntry.WEBDAV_URI))
                        DavFragment.INST.addServer(_currentFragment);
                    else if (uri.equals(IListEntry.REMOTE_SHARES_URI))
                        RemoteSharesFragment.showAddShareDialog(getActivity());
                    else {
                        return false;
                    }
                } else if (item.getItemId() == R.id.menu_find) {
                    _currentFragment.showSearch();
                } else if (item.getItemId() == R.id.menu_sort) {
                    // Because _currentFragment is declared as a DirFragment, this test fails only
                    // when it is null.
                    if (!(_currentFragment instanceof DirFragment)) {
                        return false;
                    }
                    _currentFragment.onSortMenuItemSelected(item);
                } else {
                    return false;
                }
                return true;
            }
        });
        {
            /* tint the fc icon white */
            final MenuItem item = _dialog.getToolbar().getMenu().findItem(R.id.fc_item);
            // mutate gives this menu icon its own drawable state, so the white tint does not
            // spread to other users of the same drawable.
            if (item != null)
                item.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        // Shows the fc item only when the args ask for it and isManageInFcAvailable allows it;
        // updateMenuState adjusts it again for each location.
        _dialog.setMenuItemVisible(R.id.fc_item, _args.showFcIcon && isManageInFcAvailable());

        // New folder stays hidden until updateMenuState has checked the first opened location.
        _dialog.setMenuItemVisible(R.id.new_folder_item, false);

        // The footer and both buttons start visible; the mode branches below hide the parts that a
        // mode does not use.
        if (_confirmButton != null) {
            _confirmButton.setVisibility(View.VISIBLE);
        }
        if (_cancelButton != null) {
            _cancelButton.setVisibility(View.VISIBLE);
        }
        if (footer != null) {
            footer.setVisibility(View.VISIBLE);
        }
        if (footerBorder != null) {
            footerBorder.setVisibility(View.VISIBLE);
        }

        // Move and CopyTo change the confirm label only when onlyMsCloud is set; otherwise the
        // label from the layout stays.
        if (_args.getMode() == ChooserMode.Move) {
            _dialog.setTitle(R.string.fc_move_to);
            if (_args.onlyMsCloud) {
                ((Button) _confirmButton).setText(R.string.move_here);
            }
        } else if (_args.getMode() == ChooserMode.CopyTo) {
            _dialog.setTitle(R.string.fc_copy_to);
            if (_args.onlyMsCloud) {
                ((Button) _confirmButton).setText(R.string.copy_here);
            }
        } else if (_args.getMode() == ChooserMode.Unzip || _args.getMode() == ChooserMode.UnzipMultiple) {
            _dialog.setTitle(R.string.fc_unzip_to);
        } else if (_args.getMode() == ChooserMode.SaveAs) {
            _dialog.setTitle(R.string.save_as_menu);

            _fileNameEdit.setVisibility(View.VISIBLE);
            _fileNameExtView.setVisibility(View.VISIBLE);
            fileNameEditBorder.setVisibility(View.VISIBLE);

            ((Button) _confirmButton).setText(R.string.save_menu);

            String ext;

            // Picks the starting extension label. No extArr gives "". With extArr [docx, odt] and
            // extOriginal "odt", the label is ".odt". With extArr [pdf], the list has only one
            // entry, so its first item is used and the label is ".pdf".
            if (_args.extArr == null || _args.extArr.size() <= 0) {
                ext = "";
            } else {
                if (_args.extOriginal != null && _args.extArr.contains(_args.extOriginal) && _args.extArr.size() > 1) {
                    ext = "." + _args.extOriginal;
                } else {
                    final String onlyExt = _args.extArr.get(0);
                    ext = "." + onlyExt;
                }
            }

            // Every edit re-checks both writability and the name rules, so confirm follows the
            // text as it is typed.
            _fileNameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start,
                                              final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before,
                                          final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    boolean isNotEmpty = isWritable(_currentFragment) && isConfirmAllowed();
                    setConfirmEnabled(isNotEmpty);
                }
            });

            // The name is set after the watcher is added, so the initial name is checked at once.
            // Until a folder is open, isWritable gets a null fragment and confirm stays disabled.
            _fileNameEdit.setText(_args.fileName);
            _fileNameExtView.setText(ext);
            // A tap on the extension offers the types of extArr.
            if (_args.extArr != null && _args.extArr.size() > 1) {
                _fileNameExtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String[] types = new String[_args.extArr.size()];
                        for (int i = 0; i < types.length; i++)
                            types[i] = "." + _args.extArr.get(i);
                        new AlertDialog.Builder(getActivity()).setItems(types, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _fileNameExtView.setText(types[which]);
                            }
                        }).show();
                    }
                });
            }
            // Places the cursor at the end of the prefilled name.
            _fileNameEdit.setSelection(_fileNameEdit.getText().length());
            _fileNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // Done or Enter confirms only in a writable folder with an allowed name.
                    // Returning false keeps the editor's default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (isWritable(_currentFragment) && isConfirmAllowed()) {
                            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                            _confirmButton.performClick();
                        }
                    }
                    return false;
                }
            });
        } else if (_args.getMode() == ChooserMode.PickFolder) {
            // PickFolder has no mode-specific layout; only its title changes, and confirm reports
            // the current folder.
            _dialog.setTitle(R.string.my_documents_setting);
        } else if (_args.getMode() == ChooserMode.PickMultipleFiles) {
            _dialog.setTitle(R.string.select_one_or_more_files_prompt);
        } else if (_args.getMode() == ChooserMode.PickFile || _args.getMode() == ChooserMode.BrowseArchive || _args.getMode() == ChooserMode.BrowseFolder) {
            _dialog.setTitle(R.string.select_file_prompt);

            if (_confirmButton != null) {
                _confirmButton.setVisibility(View.GONE);
            }
            if (_cancelButton != null) {
                _cancelButton.setVisibility(View.VISIBLE);
                _cancelButton.setText(R.string.close);
            }
            if (footer != null) {
                footer.setVisibility(View.VISIBLE);
            }
            if (footerBorder != null) {
                footerBorder.setVisibility(View.GONE);
            }
        } else if (_args.getMode() == ChooserMode.PendingUploads) {
            // Pending uploads is a flat list: the footer buttons and the breadcrumbs are hidden.
            _dialog.setTitle(R.string.drive_uploading_screen_title);

            footer.setVisibility(View.GONE);
            _breadCrumbs.setVisibility(View.GONE);
            ViewUtils.hide(rootView.findViewById(R.id.breadcrumb_layout));
        } else if (_args.getMode() == ChooserMode.ShowVersions) {
            // In ShowVersions the initial uri names a file, whose name becomes the subtitle;
            // breadcrumbs and footer are hidden.
            _dialog.setTitle(R.string.versions_dialog_title);
            String title = FileEntryFactory.getFileName(_args.initialDir.uri);
            _dialog.setSubtitle(title);
            ViewUtils.hide(rootView.findViewById(R.id.breadcrumb_layout));
            ViewUtils.hide(footer);
        }

        // A title given in the args overrides the mode title chosen above.
        if (!TextUtils.isEmpty(_args.title)) {
            _dialog.setTitle(_args.title);
        }

        {
            final TypedArray attrs;

            final Resources.Theme theme = getActivity().getTheme();
            final int bgColorAsInt;
            if ((theme != null) && ((attrs = theme.obtainStyledAttributes(new int[]{android.R.attr.colorBackground})) != null)) {
                bgColorAsInt = attrs.getColor(0, 0xFFFFFF);
                attrs.recycle();
            } else {
                bgColorAsInt = 0xFFFFFF;
            }

            if (bgColorAsInt != 0xFFFFFF) {
                Color.red(bgColorAsInt);
                Color.green(bgColorAsInt);
                Color.blue(bgColorAsInt);
            }
        }

        // A search-result location cannot be shown as a folder here. With onlyMsCloud, the
        // search's base uri is used instead; otherwise browsing starts at the root.
        if (_args.initialDir.uri.getScheme().equals("deepsearch")){
            if(_args.onlyMsCloud){
                _args.initialDir.uri = FileEntryFactory.getSearchBaseUri(_args.initialDir.uri);
            }
            else{
                _args.initialDir.uri = IListEntry.ROOT_URI;
            }
        }

        // On a restore, the child manager has already recreated the folder fragments, so only the
        // top one is looked up again.
        if (savedInstanceState != null) {
            _currentFragment = (DirFragment) getChildFragmentManager().findFragmentById(R.id.content_container_dir_chooser);
        } else {
            // A fresh start opens the root first (unless onlyMsCloud), then each location on the
            // way to the initial directory. Each open after the first becomes a back-stack entry,
            // so back walks up the path one level at a time. onNavigate skips a location equal to
            // the folder just opened.
            if (ChooserMode.ShowVersions == _args.getMode()) {
                openDirectory(IListEntry.VERSIONS_URI, null, null);
            } else {
                //Add root directory first
                if (!_args.onlyMsCloud) {
                    openDirectory(IListEntry.ROOT_URI, null, null);
                }

                {
                    ChooserHost chooserHost = null;
                    if (getActivity() instanceof ChooserHost)
                        chooserHost = (ChooserHost) getActivity();
                    // When the host asks for a direct open, only the initial directory is opened,
                    // with no intermediate levels to step back through.
                    if (chooserHost != null && chooserHost.isDirectOpen()) {
                        openDirectory(_args.initialDir.uri, null, null);
                    } else {
                        // Add the folders leading to the initial directory
                        List<LocationInfo> subLocations = FileEntryFactory.getLocationInfo(_args.initialDir.uri);

                        if (subLocations != null) {
                            for (LocationInfo location : subLocations) {
                                if (location.uri != null) {
                                    openDirectory(location.uri, null, null);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Keeps the soft keyboard closed when the dialog appears, even in SaveAs where a text
        // field is visible.
        if (_dialog.getWindow() != null) {
            _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Hardware keys on the dialog are handled by onKey.
        _dialog.setOnKeyListener(this);

        return rootView;
    }

    @Override
    public void onLocationChanged(final List<LocationInfo> locations, final Fragment directory) {
        // The fragment given here becomes the current folder, replacing whatever switchFragment
        // stored.
        _currentFragment = (DirFragment) directory;

        final DirFragment dirFragment = _currentFragment;
        // Unless onlyMsCloud is set or the root itself is shown, root locations are put in front
        // of a path that does not already start at ROOT_URI, so the breadcrumbs always lead back
        // to the root. The caller's list is changed in place, and an empty list would fail on
        // get(0).
        if ((!_args.onlyMsCloud) && !(dirFragment instanceof RootDirFragment)) {
            if (!IListEntry.ROOT_URI.equals(locations.get(0).uri)) {
                locations.addAll(0, RootDirFragment.getRootLocations());
            }
        }

        _locations = locations;
        // Every folder container gets the args' visibility filter, sorting by name and the list
        // view mode.
        if (_currentFragment instanceof IFilesController.IFilesContainer) {
            final IFilesController.IFilesContainer ctrls = (IFilesController.IFilesContainer) _currentFragment;
            ctrls.setVisibilityFilter(_args.visibilityFilter);
            ctrls.setSort(DirSort.Name, false);
            ctrls.setViewMode(DirViewMode.List);
        }

        // Only the multi-pick mode listens for selection changes, which feed _selectedCount.
        if (_args.getMode() == ChooserMode.PickMultipleFiles)
            _currentFragment.selectionListener = this;

        _breadCrumbs.setLocations(locations);

        updateMenuState();
    }

    /**
     * Recomputes the confirm state, new-folder and fc visibility, the navigation icon and the
     * context-menu listener for the current folder. It needs _currentFragment and its uri to be
     * set.
     */
    @Override
    public void updateMenuState() {
        Uri uri = _currentFragment.getUri();
        String scheme = uri.getScheme();

        final boolean canWrite = isWritable(_currentFragment);
        setConfirmEnabled(canWrite && isConfirmAllowed());

        // New folder is hidden in virtual or read-only listings (remote files, bookmarks,
        // archives, search, pending uploads), at the root when only local places are allowed, and
        // in PickFile mode.
        boolean hideNewFolder = (("root".equals(scheme) && _args.onlyLocal)
                || "remotefiles".equals(scheme)
                || "bookmarks".equals(scheme)
                || _currentFragment instanceof ZipDirFragment
                || _currentFragment instanceof RarDirFragment
                || "zip".equals(scheme)
                || "rar".equals(scheme)
                || "deepsearch".equals(scheme)
                || "pending_uploads".equals(scheme)
                || _args.getMode() == ChooserMode.PickFile);

        // Even where allowed, new folder appears only when onlyMsCloud or createNewFolder is set.
        _dialog.setMenuItemVisible(R.id.new_folder_item, !hideNewFolder && (_args.onlyMsCloud || _args.createNewFolder));

        if (_args.getMode() == ChooserMode.PendingUploads || ChooserMode.ShowVersions == _args.getMode()) {
            _dialog.setNavigationIcon(R.drawable.ic_close_white);
        } else {
            _dialog.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }

        if (_currentFragment instanceof MenuCallbacks.Listener) {
            _menuCallbacks.setListener(_currentFragment);
        } else {
            _menuCallbacks.setListener(null);
        }

        _dialog.setMenuItemVisible(R.id.remote_add_item, false);

        // These branches run after the general rule above and can override it. Server lists show
        // only the add item, and the remote files list hides both fc and new folder.
        if ("remotefiles".equals(scheme)) {
            _dialog.setMenuItemVisible(R.id.fc_item, false);
            _dialog.setMenuItemVisible(R.id.new_folder_item, false);
        } else if (IListEntry.FTP_URI.equals(uri) || IListEntry.SMB_URI.equals(uri) || IListEntry.WEBDAV_URI.equals(uri) || IListEntry.REMOTE_SHARES_URI.equals(uri)) {
            _dialog.setMenuItemVisible(R.id.fc_item, false);
            _dialog.setMenuItemVisible(R.id.new_folder_item, false);
            _dialog.setMenuItemVisible(R.id.remote_add_item, true);
        } else if ("mscloud".equals(uri.getAuthority()) || "versions".equals(scheme)) {
            _dialog.setMenuItemVisible(R.id.fc_item, _args.showFcIcon && isManageInFcAvailableForMsCloud() && _args.getMode() != ChooserMode.ShowVersions);
        } else {
            _dialog.setMenuItemVisible(R.id.fc_item, _args.showFcIcon && isManageInFcAvailable());

            if (!hideNewFolder) {
                _dialog.setMenuItemVisible(R.id.new_folder_item, _args.onlyMsCloud || _args.createNewFolder);
            }
        }

        // Find and sort are hidden at every location.
        _dialog.setMenuItemVisible(R.id.menu_find, false);
        _dialog.setMenuItemVisible(R.id.menu_sort, false);
    }

    /**
     * Returns false when there is no fragment or uri, for virtual listings (root, remote files,
     * bookmarks, zip and rar, search, the FTP and SMB lists), for accounts without write support,
     * for local files without storage permission, and while the folder is loading, refreshing or
     * in error. For example, a folder inside a zip archive is never writable.
     */
    private static boolean isWritable(BasicDirFragment fragment) {
        if (fragment == null)
            return false;

        Uri uri = fragment.getUri();
        if (uri == null)
            return false;

        String scheme = uri.getScheme();
        if ("remotefiles".equals(scheme)
                || "root".equals(scheme)
                || "bookmarks".equals(scheme)
                || "zip".equals(scheme)
                || "rar".equals(scheme)
                || uri.equals(IListEntry.FTP_URI)
                || fragment instanceof ZipDirFragment
                || uri.equals(IListEntry.SMB_URI)
                || fragment instanceof RarDirFragment
                || "deepsearch".equals(scheme)) {
            return false;
        }
        if ("account".equals(scheme) && !FileEntryFactory.getAccountOperations().writeSupported(uri)) {
            return false;
        }
        if (uri.getScheme().equals("file") && !AppContext.hasStoragePermission()) {
            return false;
        }

        if (fragment instanceof DirFragment) {
            DirViewMode mode = ((DirFragment) fragment).viewMode;
            if ((mode == DirViewMode.PullToRefresh) ||
                    (mode == DirViewMode.Error) ||
                    (mode == DirViewMode.Loading)) {

                return false;
            }
        }
        return true;
    }

    /**
     * Clears the refresh flag first, then hands the fragment's refreshRunnable to
     * FragmentRefresher. It does nothing when no folder is open.
     */
    public final void refreshCurrentDir() {
        if (_currentFragment == null)
            return;
        _currentFragment.needsRefresh = false;
        FragmentRefresher.refresh(_currentFragment.refreshRunnable);
    }

    /**
     * In multi-pick mode a long press starts a selection; in all other modes it opens the context
     * menu.
     */
    @Override
    public final LongPressMode getLongPressMode() {
        if (_args.getMode() == ChooserMode.PickMultipleFiles)
            return LongPressMode.Selection;
        return LongPressMode.ContextMenu;
    }

    /**
     * Navigating to the folder already shown does nothing. With "clearBackStack", the whole back
     * stack is popped first, and a failure there is reported without being rethrown. Only the
     * first fragment, which was added without a back-stack entry, survives the pop.
     */
    @Override
    public final void onNavigate(Uri folderUri, Uri selectedUri, Bundle args) {
        if (_currentFragment != null && folderUri.equals(_currentFragment.getUri()))
            return;

        if (args != null && args.getBoolean("clearBackStack")) {
            _breadCrumbs.ignoreBackStackChange = true;
            try {
                FragmentManager fm = getChildFragmentManager();
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Throwable t) {
                UiUtils.reportError(t);
            }

            // Nothing more to do if the remaining back stack already shows the requested folder
            _currentFragment = getCurrentDirFragment();
            if (_currentFragment != null && _currentFragment.getUri().equals(folderUri))
                return;
        }

        // For ShowVersions, the file from the initial uri goes into the new fragment's arguments
        // as "folder_uri".
        BasicDirFragment frag = DirFragmentFactory.create(folderUri, null);

        if (_args.getMode() == ChooserMode.ShowVersions) {
            Bundle bundle = frag.getArguments();
            if (bundle != null)
                bundle.putParcelable("folder_uri", _args.initialDir.uri);
            frag.setArguments(bundle);
        }

        openFragment(frag);
    }

    /**
     * Anything that is not a BasicDirFragment is rejected through the assertion and not opened.
     * The remaining code fills in the chooser's arguments before the fragment is shown.
     */
    @Override
    public void openFragment(final Fragment fragment) {
        if (!UiUtils.assertTrue(fragment instanceof BasicDirFragment))
            return;

        final DirFragment dir = (DirFragment) fragment;

        // All folders share one menu callbacks object; updateMenuState points it at the current
        // fragment.
        dir.menuCallbacks = _menuCallbacks;
        dir.needsRefresh = false;
        Bundle arguments = dir.getArguments();
        if (arguments == null)
            arguments = new Bundle();

        // Context menus stay on and the FAB and premium card stay off for every folder. The root
        // instead gets the chooser args and has its context menu turned off.
        arguments.putInt("hideContextMenu", 0);
        arguments.putInt("hideGoPremiumCard", 1);
        arguments.putInt("hideFAB", 1);

        if (dir.getUri().equals(IListEntry.ROOT_URI)) {
            arguments.putSerializable("root-fragment-args", _args);
            //This disables the long press
            arguments.putInt("hideContextMenu", 1);
        }

        // Library folders hide documents when only local places are allowed.
        if (dir.getUri().getScheme().equals("lib")) {
            arguments.putBoolean(LibraryFragment.EXTRA_HIDE_DOCUMENTS, _args.onlyLocal);
        }

        // Both filters are passed to every folder, so the disabling and hiding of entries look the
        // same at every level.
        arguments.putParcelable("fileEnableFilter", _args.enabledFilter);
        arguments.putParcelable("fileVisibilityFilter", _args.visibilityFilter);

        dir.setArguments(arguments);

        // Library folders need read access to external storage. The fragment is switched in only
        // if permission is granted; when denied, nothing opens. The request code is the hashCode
        // of a fixed string, so it stays the same on every call.
        if (dir.getUri().getScheme().equals("lib")) {
            PermissionResultCallback callback = new PermissionResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (!granted) return;
                    switchFragment(dir);
                }
            };

            ActivityUtils.requestPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE",
                    "onDirectoryOpened_DirectoryChooserFragment".hashCode(), callback);
            return;
        }

        switchFragment(dir);
    }

    /**
     * A successful pick closes both the chooser and the host activity with RESULT_OK; the host is
     * expected to be a FileSaver.
     */
    @Override
    public void onPickDone(final boolean success) {
        if (!success)
            return;

        dismiss();

        UiUtils.assertTrue(getActivity() instanceof FileSaver);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if ((requestCode == 6699) && (resultCode == Activity.RESULT_OK)) {
            getActivity().finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The explicit uri wins over the entry's own uri. The current folder is saved per calling
     * package ("null" when there is no calling activity) before the entry is resolved.
     */
    @Override
    public void openEntry(Uri uri, final IListEntry entry, String gdEntryId, Bundle args) {
        final Uri targetUri;

        if (uri == null)
            targetUri = entry.getUri();
        else
            targetUri = uri;

        String callingPackage = "null";
        if (getActivity().getCallingActivity() != null)
            callingPackage = getActivity().getCallingActivity().getPackageName();

        SharedPreferences preferences = AppContext.get().getSharedPreferences("PREFS_DIRECTORY_CHOOSER_APPS_OPENED_LOCATIONS", 0);
        preferences.edit().putString(callingPackage, _currentFragment.getUri().toString()).apply();

        // A ringtone picker request is expected only in PickFile mode.
        final boolean ringtone = "android.intent.action.RINGTONE_PICKER".equals(getActivity().getIntent().getAction());
        if (ringtone) {
            UiUtils.assertTrue(_args.getMode() == ChooserMode.PickFile);
        }

        // A wallpaper request does not resolve the entry. It logs whether the pick came from a
        // library category ("lib" scheme in the last location) or from browsing, then sets the
        // wallpaper directly.
        if ("android.intent.action.SET_WALLPAPER".equals(getActivity().getIntent().getAction())) {
            AnalyticsEvent event = Analytics.createEvent("open_fc_as_picker");
            if (_locations.get(_locations.size() - 1).uri.getScheme().equals("lib")) {
                event.put("wallpaper_picker", "Category");
            } else {
                event.put("wallpaper_picker", "Browse");
            }
            event.send();
            WallpaperHelper.setWallpaper(this, targetUri, entry);
            return;
        }

        FileEntryFactory.Callback callback = new FileEntryFactory.Callback() {
            @Override
            public void onPicked(Uri cacheUri) {
                // A failed resolve gives no uri. Only ringtone picks show a toast; other modes
                // fail without a message.
                if (cacheUri == null) {
                    if (ringtone) {
                        Toast.makeText(AppContext.get(), R.string.dropbox_stderr, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // In SaveAs, opening a file does not save anything; it only fills the name field
                // from the entry's name so the user can confirm over it.
                if (_args.getMode() == ChooserMode.SaveAs) {
                    _fileNameEdit.setText(FileUtils.getBaseNameNoExt(entry.getName()));
                } else if ((_args.getMode() == ChooserMode.PickFile) ||
                        (_args.getMode() == ChooserMode.BrowseArchive) ||
                        (_args.getMode() == ChooserMode.BrowseFolder) ||
                        (_args.getMode() == ChooserMode.PickMultipleFiles) ||
                        _args.getMode() == ChooserMode.ShowVersions
                ) {
                    // The callback receives the resolved uri, not the entry's own uri, along with
                    // the entry's MIME type, extension and name.
                    boolean processed = getChooserCallbacks().onFileChosen(_currentFragment.getUri(), cacheUri, entry, entry.getMimeType(), entry.getExtension(), entry.getName());
                    if (processed)
                        dismissAllowingStateLoss();
                }
            }
        };

        // Ringtone picks are prepared and resolved through the ringtone-specific path; everything
        // else uses the general resolve.
        if (ringtone) {
            DialogUtils.prepareRingtonePick();
            FileEntryFactory.resolveForRingtone(targetUri, entry, callback);
        } else {
            FileEntryFactory.resolve(targetUri, entry, callback);
        }
    }

    /**
     * Ignores accounts added after the host activity is destroyed. Otherwise it queues an
     * AccountSelectedOp through the activity's postFragmentSafe.
     */
    @Override
    public void onAccountAdded(BaseAccount account) {
        if (((DestroyableActivity) getActivity()).isDestroyed()) {
            return;
        }
        final AccountSelectedOp op = new AccountSelectedOp(this, account);
        ((DestroyableActivity) getActivity()).postFragmentSafe(op);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean isSearchActive() {
        return false;
    }

    @Override
    public LocalSearchEditText getSearchField() {
        return null;
    }

    /**
     * The first folder is added without a back-stack entry, so goBack cannot pop it and cancels
     * instead. Later folders replace the current one, link to it as the previous fragment, and
     * push it on the back stack.
     */
    private void switchFragment(final DirFragment fragment) {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (_currentFragment == null) {
            transaction.add(R.id.content_container_dir_chooser, fragment);
        } else {
            fragment.setPreviousFragment(_currentFragment);
            transaction.addToBackStack(null).replace(R.id.content_container_dir_chooser, fragment);
        }

        transaction.setReorderingAllowed(true);
        // commitAllowingStateLoss lets a switch succeed even after the state is saved, for example
        // from the permission callback. _currentFragment is updated at once, although the commit
        // itself may run later.
        transaction.commitAllowingStateLoss();

        _currentFragment = fragment;
    }

    /**
     * Reads the top fragment from the child manager, which may differ from _currentFragment while
     * a commit is pending; it is null before any folder is added.
     */
    public final DirFragment getCurrentDirFragment() {
        return (DirFragment) getChildFragmentManager().findFragmentById(R.id.content_container_dir_chooser);
    }

    @Override
    public void onStateChanged(boolean canceled, boolean hasFocus) {
    }

    @Override
    public void onViewReady() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the chooser is resumed, it takes over as the global new-account listener;
        // onDestroy gives that role back.
        FileEntryFactory.getAccountOperations().replaceGlobalNewAccountListener(this);

        // If the user logged out while the chooser was in the background and it was showing an
        // isMsCloudUri location, it jumps back to the root and clears the back stack.
        if (_locations != null && !_locations.isEmpty() &&
                FileEntryFactory.isMsCloudUri(_locations.get(_locations.size() - 1).uri) &&
                !LoginManager2.get((Context) null).isLoggedIn()) {
            Bundle args = new Bundle();
            args.putBoolean("clearBackStack", true);
            openDirectory(IListEntry.ROOT_URI, null, args);
        }
    }

    @Override
    public void onDestroy() {
        FragmentActivity context = getActivity();
        // Returns the global listener to the host activity when it can take it; otherwise the
        // chooser just removes itself.
        if (context instanceof AccountOperations.NewAccountListener)
            FileEntryFactory.getAccountOperations().replaceGlobalNewAccountListener((AccountOperations.NewAccountListener) context);
        else
            FileEntryFactory.getAccountOperations().removeGlobalNewAccountListener(this);

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a DestroyableActivity; onAccountAdded casts to it.
        DestroyableActivity.assertSubclass(activity);
        super.onAttach(activity);
    }

    @Override
    public boolean isGetContent() {
        return _args.isGetContent;
    }

    /**
     * Back is always handled here: it steps up one folder, or closes the chooser when there is
     * nothing left to pop.
     */
    @Override
    public boolean showExitConfirm() {
        goBack();
        return true;
    }

    /**
     * When the back stack is empty, the cancel button's click notifies onCancelled, and the dialog
     * is then dismissed.
     */
    private void goBack() {
        if (!getChildFragmentManager().popBackStackImmediate()) {
            if (_cancelButton != null) {
                _cancelButton.performClick();
            }
            dismiss();
        }
    }

    /**
     * Trims each entry's context menu. Bookmark add and delete stay; edit and delete stay only for
     * folders; create_shortcut stays only for entries that are not openable archives; everything
     * else is hidden. For example, delete on a plain file is hidden.
     */
    private final class EntryMenuCallbacks extends BaseEntryMenuCallbacks {
        @Override
        public final void onPrepareMenu(final Menu menu, final IListEntry entry) {
            super.onPrepareMenu(menu, entry);

            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                final int id = item.getItemId();

                if ((id != R.id.add_bookmark) && (id != R.id.delete_bookmark) &&
                        (((id != R.id.edit) && (id != R.id.delete)) || !entry.isDirectory()) &&
                        ((id != R.id.create_shortcut) || BaseEntry.isArchiveOpenable(entry, null)))
                    item.setVisible(false);
            }
            // The fc item is shown or hidden after the loop, overriding the loop's result, and
            // follows the same MsCloud rule as the toolbar.
            final MenuItem item = menu.findItem(R.id.manage_in_fc);
            if (item != null) {
                item.setVisible(FileEntryFactory.isMsCloudUri(entry.getUri())
                        ? isManageInFcAvailableForMsCloud()
                        : isManageInFcAvailable());
            }
        }

        @Override
        public final boolean onMenuItemClick(final MenuItem item, final IListEntry entry) {
            // The base class gets the first chance at every item; only manage_in_fc is handled
            // here.
            if (super.onMenuItemClick(item, entry))
                return true;

            if (item.getItemId() == R.id.manage_in_fc) {
                // For an isMsCloudUri entry, when a user profile exists but MsCloud support is
                // off, the FileSaver screen opens instead of the fc handover.
                if (FileEntryFactory.isMsCloudUri(entry.getUri()) && hasUserProfile() && !isMsCloudSupported()) {
                    openFileSaver(getActivity());
                    return true;
                }
                // A folder is handed over as itself; a file is handed over as its parent folder
                // with the file as the selection.
                final Uri uri = (entry.isDirectory() ? entry.getUri() : entry.getParentUri());
                final Uri selectUri = entry.getUri();
                final FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing())
                    FileSaver.openInFc(uri, selectUri, activity, 3);
                return true;
            }
            return false;
        }
    }

    public static boolean isManageInFcAvailable() {
        return MonetizationUtils.isFcEnabled();
    }

    // The fc item for MS Cloud locations also depends on remote config
    public static boolean isManageInFcAvailableForMsCloud() {
        // Both the fc availability check and the "OfficeSuiteDriveEnableFC" remote flag must be
        // true, and the flag defaults to false when it is unset.
        return isManageInFcAvailable() && RemoteConfig.getBoolean("OfficeSuiteDriveEnableFC", false);
    }

    /**
     * Whether places can be handed over to the file manager app at all in this build.
     */
    public static boolean isFcSupported() {
        return isManageInFcAvailable();
    }

    public static boolean isFcInstalled() {
        // Counts as installed only when the package lookup returns a name.
        return SystemUtils.getFileCommanderPackage(AppContext.get()) != null;
    }

    /**
     * Opens the file manager app's store page, when the build names one.
     */
    public static void promptFcInstall(final Activity activity) {
        // Nothing is launched when there is no activity or when the product config yields no url
        // after the campaign is added.
        String url = MonetizationUtils.appendCampaign(ProductConfig.getFileCommanderUrl(), MonetizationUtils.getCampaign(0));
        if (activity == null || url == null) {
            return;
        }
        ActivityUtils.startSafely(activity, DialogUtils.createViewIntent(Uri.parse(url)));
    }

    public static boolean hasUserProfile() {
        return DialogUtils.getUserProfile(AppContext.get()) != null;
    }

    public static boolean isMsCloudSupported() {
        return SettingsStore.getBoolean(DialogUtils.getSettings(AppContext.get()), "support_ms_cloud");
    }

    public static void openFileSaver(final Activity activity) {
        FileSaver.start(activity);
    }

    /**
     * Any load error disables confirm. For a missing folder, missing storage permission or an
     * unmounted card, it goes to My Documents when that is usable (logged in for isMsCloudUri, an
     * existing directory for a file uri) and not already shown. Otherwise it resets the
     * breadcrumbs and pops the whole back stack, which leaves only the first folder.
     */
    @Override
    public void onLoadError(Throwable t) {
        setConfirmEnabled(false);

        if (t instanceof FolderNotFoundException
                || t instanceof NeedsStoragePermission
                || t instanceof SDCardUnmountedException) {

            if (_args.myDocuments.uri != null) {
                boolean needNavigateToMyDocuments = false;
                final Uri myDocUri = _args.myDocuments.uri;
                if (FileEntryFactory.isMsCloudUri(myDocUri)) {
                    needNavigateToMyDocuments = LoginManager2.get(AppContext.get()).isLoggedIn();
                } else {
                    UiUtils.assertTrue("file".equals(myDocUri.getScheme()));
                    final File myDocDir = new File(myDocUri.getPath());
                    needNavigateToMyDocuments = myDocDir.exists();
                }
                if (needNavigateToMyDocuments && !getCurrentDirFragment().getUri().equals(_args.myDocuments.uri)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("xargs-shortcut", true);
                    // The "xargs-shortcut" flag marks this open as a jump to My Documents rather
                    // than a step down the path.
                    openDirectory(_args.myDocuments.uri, null, bundle);
                    return;
                }
            }

            //need to go back
            _breadCrumbs.reset();
            FragmentManager fm = getChildFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Reacts only to key-up events. Space is forwarded to the current folder; Escape and Del go
     * back; F1 shows the premium screen, but only when analytics tracking is enabled.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(event == null)
            return false;
        if (event.getAction() != KeyEvent.ACTION_UP)
            return false;

        if (keyCode == KeyEvent.KEYCODE_SPACE){
            if(_currentFragment!=null){
                _currentFragment.onKeyEvent(keyCode,event);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_DEL) {
            // Del is Backspace on Android, so it keeps deleting text while the name field has
            // focus instead of leaving the folder.
            if (keyCode == KeyEvent.KEYCODE_DEL && this._fileNameEdit.isFocused()) {
                return false;
            }
            goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_F1) {
            if (AnalyticsTracker.isEnabled()) {
                PremiumHelper.show(getActivity());
                return true;
            }
        }
        return false;
    }

    /**
     * SaveAs accepts a hidden name field, or a non-empty name that does not start with "." and has
     * no invalid characters. For example, "a:b" and ".docx" are refused and "Report" is accepted.
     * Move refuses the starting folder itself, and multi-pick needs at least one selected entry.
     */
    private boolean isConfirmAllowed() {
        if (_args.getMode() == ChooserMode.SaveAs) {
            if (!_fileNameEdit.isShown()) {
                return true;
            }
            if ((_fileNameEdit.length() > 0) && (!_fileNameEdit.getText().toString().startsWith("."))) {
                String name = _fileNameEdit.getText().toString();
                boolean hasInvalidChar = false;

                for (Character c : INVALID_FILENAME_CHARS) {
                    if (name.indexOf(c.charValue()) >= 0) {
                        hasInvalidChar = true;
                        break;
                    }
                }

                return !hasInvalidChar;
            } else {
                return false;
            }
        } else {
            // Compares the last breadcrumb with the initial directory, so a Move into the folder
            // it started in cannot be confirmed.
            if (_args.getMode() == ChooserMode.Move && _locations != null) {
                Uri selectedLocation = (_locations.get(_locations.size() - 1)).uri;
                if (selectedLocation.equals(_args.initialDir.uri)) {
                    return false;
                }
            }

            if (_args.getMode() == ChooserMode.PickMultipleFiles) {
                return _selectedCount > 0;
            } else {
                return true;
            }
        }
    }

    /**
     * A disabled button is also faded to 30% opacity so its state can be seen.
     */
    private void setConfirmEnabled(boolean activo) {
        _confirmButton.setEnabled(activo);
        if (activo) {
            _confirmButton.setAlpha(1.0F);
        } else {
            _confirmButton.setAlpha(0.3F);
        }
    }

    @Override
    public boolean isFindVisible() {
        return false;
    }

    @Override
    public void onItemCountChanged(int count) {
    }

    @Override
    public void openDirectory(Uri uri, Uri selectedUri, Bundle args) {
        DirNavigator.openDirectory(this, uri, selectedUri, args);
    }

    @Override
    public void setLoadingState(boolean show) {
    }

    @Override
    public void setEmptyState(boolean show) {
    }

    @Override
    public void addFooterAction(CharSequence title, CharSequence description, View.OnClickListener clickListener) {
    }

    @Override
    public int getSearchResultCount() {
        return 0;
    }

    @Override
    public boolean isSelectionAllowed() {
        return false;
    }

    @Override
    public boolean isFilterActive() {
        return false;
    }

    @Override
    public boolean isMultiPickMode() {
        // Multi-pick is on exactly when the mode is PickMultipleFiles, the same test that
        // getLongPressMode and onLocationChanged use.
        return _args.getMode() == ChooserMode.PickMultipleFiles;
    }

    /**
     * Only the multi-pick mode registers for selection events; the count alone decides confirm,
     * without the writability check.
     */
    @Override
    public void onSelectionChanged(int selectedCount, String selectedTotalSize) {
        UiUtils.assertTrue(_args.getMode() == ChooserMode.PickMultipleFiles);
        _selectedCount = selectedCount;
        setConfirmEnabled(_selectedCount > 0);
    }

    /**
     * Recognises this chooser's dialog by the "picker" text set in onCreateDialog.
     */
    public static boolean isPickerDialog(DialogInterface dlg) {
        if (dlg instanceof FullscreenDialog && "picker".equals(((FullscreenDialog) dlg).text))
            return true;

        return false;
    }

    /**
     * Built on first use with the activity attached at that moment; pendingOpActivity stays null
     * when the host is not a PendingOpActivity.
     */
    @Override
    public ModalTaskManager getModalTaskManager() {
        if (_modalTaskManager == null) {
            FragmentActivity activity = getActivity();
            PendingOpActivity pendingOpActivity = null;
            if (activity instanceof PendingOpActivity) {
                pendingOpActivity = (PendingOpActivity) activity;
            }
            _modalTaskManager = new ModalTaskManager(activity, pendingOpActivity, null);
        }

        return _modalTaskManager;
    }
}

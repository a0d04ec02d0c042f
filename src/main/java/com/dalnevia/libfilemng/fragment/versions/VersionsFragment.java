package com.dalnevia.libfilemng.fragment.versions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.CloudAccountUtils;
import com.dalnevia.office.onlineDocs.accounts.MSCloudAccount;
import com.dalnevia.office.util.EmailUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.files.Revision;
import com.fenlerel.mscloud.MSCloudClient;
import com.fenlerel.mscloud.MSCloudListEntry;
import com.fenlerel.util.FileUtils;
import com.mb.login.LoginManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * The earlier versions of a cloud file. The versions are kept by the cloud account service, so
 * they exist only for files of the signed-in account's cloud: a dialog lists them (newest first,
 * as the service gives them) and a tap opens that version.
 */
public class VersionsFragment extends DialogFragment {
    private static final String URI_KEY = "uri";
    private final List<IListEntry> versions = new ArrayList<IListEntry>();
    private ArrayAdapter<String> adapter;

    /**
     * A file (not a folder) in the cloud of a signed-in account.
     */
    public static boolean isSupported(IListEntry entry) {
        return entry != null && !entry.isDirectory() && FileEntryFactory.isCloudUri(entry.getUri())
            && LoginManager2.get(AppContext.get()).isLoggedIn();
    }

    public static void start(Activity activity, Uri uri) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // only the suite's own cloud keeps versions that this build can reach
        if (!(activity instanceof FragmentActivity) || uri == null || !FileEntryFactory.isMsCloudUri(uri)) {
            Toast.makeText(activity, R.string.versions_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        VersionsFragment fragment = new VersionsFragment();
        Bundle args = new Bundle();
        args.putParcelable(URI_KEY, uri);
        fragment.setArguments(args);
        fragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "versions");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        final Uri uri = getArguments().getParcelable(URI_KEY);
        new AsyncTask<Void, Void, List<IListEntry>>() {
            @Override
            protected List<IListEntry> doInBackground(Void... params) {
                try {
                    MSCloudListEntry file = (MSCloudListEntry) FileEntryFactory.createEntry(uri, null);
                    List<IListEntry> list = new ArrayList<IListEntry>();
                    for (Revision revision : new MSCloudClient(new MSCloudAccount(CloudAccountUtils.getAccountId(uri))).revisions(file.file))
                        list.add((IListEntry) FileEntryFactory.getAccountOperations().createMSCloudVersionEntry(file, revision));
                    return list;
                } catch (RuntimeException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<IListEntry> list) {
                Activity activity = getActivity();
                if (activity == null)
                    return;
                if (list == null) {
                    Toast.makeText(activity, R.string.versions_not_available, Toast.LENGTH_SHORT).show();
                    dismissAllowingStateLoss();
                    return;
                }
                versions.addAll(list);
                for (IListEntry version : list)
                    adapter.add(DateUtils.formatDateTime(activity, version.getLastModified(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR)
                            + "   " + Formatter.formatShortFileSize(activity, version.getSize()));
            }
        }.execute();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.versions_dialog_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IListEntry version = versions.get(which);
                        String name = version.getName();
                        FileBrowserActivity.openDocument(version.getUri(), EmailUtils.getMimeType(name), FileUtils.getExtension(name),
                                version.getUri(), name, version, getActivity(), false, System.currentTimeMillis(), null, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}

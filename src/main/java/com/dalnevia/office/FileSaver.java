package com.dalnevia.office;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenlerel.android.DestroyableActivity;
import com.dalnevia.libfilemng.PendingOpActivity;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.fragment.chooser.ChooserArgs;
import com.dalnevia.libfilemng.fragment.chooser.ChooserMode;
import com.dalnevia.libfilemng.fragment.chooser.DirectoryChooserFragment;
import com.dalnevia.office.filesList.IListEntry;

/**
 * The file picker: started with a mode ("mode", FileSaverMode), a start folder ("path"), a name
 * and the types offered for Save As ("name", "extensions"), a title and extension filters ("filter_enabled", "filter_visibility"). It
 * shows the file browser's chooser and returns the picked file's (or, for Save As, the target
 * file's) URI as the result data; RESULT_CANCELED when the user cancels.
 */
public class FileSaver extends PendingOpActivity implements DirectoryChooserFragment.ChooserCallbacks, DestroyableActivity {

    private static final String CHOOSER_TAG = "file_saver_chooser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            return;
        Intent intent = getIntent();
        FileSaverMode mode = (FileSaverMode) intent.getSerializableExtra("mode");
        ChooserArgs args = new ChooserArgs();
        args.setMode(mode == FileSaverMode.SaveAs ? ChooserMode.SaveAs : mode == FileSaverMode.BrowseFolder ? ChooserMode.BrowseFolder
                : mode == FileSaverMode.BrowseArchive ? ChooserMode.BrowseArchive : ChooserMode.PickFile);
        args.initialDir.uri = intent.getParcelableExtra("path");
        args.useSdCards = true;
        String name = intent.getStringExtra("name");
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // Save As shows the name without its extension; it offers the editor's types
        // ("extensions", each with its dot), else the document's own.
        if (dot > 0) {
            args.extOriginal = name.substring(dot + 1);
            args.extArr = java.util.Collections.singletonList(args.extOriginal);
            name = name.substring(0, dot);
        }
        String[] types = intent.getStringArrayExtra("extensions");
        if (types != null) {
            args.extArr = new java.util.ArrayList<String>();
            for (String type : types)
                args.extArr.add(type.substring(1));
        }
        args.fileName = name;
        args.title = intent.getStringExtra("title");
        args.enabledFilter = (FileExtFilter) intent.getParcelableExtra("filter_enabled");
        args.visibilityFilter = (FileExtFilter) intent.getParcelableExtra("filter_visibility");
        Uri myDocuments = intent.getParcelableExtra("myDocumentsUri");
        if (myDocuments != null) {
            args.myDocuments.uri = myDocuments;
            args.includeMyDocuments = true;
        }
        DirectoryChooserFragment.newInstanceFromArgs(args).show(getSupportFragmentManager(), CHOOSER_TAG);
    }

    /** Ends the picker with the URI as its answer. */
    private boolean answer(Uri uri) {
        setResult(RESULT_OK, new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        finish();
        return true;
    }

    @Override
    public boolean onFileChosen(Uri folderUri, Uri targetUri, IListEntry entry, String mimeType, String ext, String name) {
        return answer(targetUri);
    }

    @Override
    public boolean onFilesChosen(IListEntry[] entries) {
        return entries.length > 0 && answer(entries[0].getUri());
    }

    @Override
    public boolean onFolderChosen(Uri uri) {
        return answer(uri);
    }

    @Override
    public void onCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Fragment changes asked for while the state was saved; they run when the screen resumes. */
    private final java.util.List<Runnable> pendingOps = new java.util.ArrayList<Runnable>();

    @Override
    public void postFragmentSafe(Runnable op) {
        if (isDestroyed())
            return;
        if (getSupportFragmentManager().isStateSaved())
            pendingOps.add(op);
        else
            op.run();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        java.util.List<Runnable> ops = new java.util.ArrayList<Runnable>(pendingOps);
        pendingOps.clear();
        for (Runnable op : ops)
            op.run();
    }

    /**
     * Browses a folder, with the entry selection marked.
     */
    public static void startBrowse(Uri folder, Uri selection, Activity activity, int requestCode) {
        Intent intent = new Intent(activity, FileSaver.class);
        intent.putExtra("mode", FileSaverMode.BrowseFolder);
        if (folder != null)
            intent.putExtra("path", folder);
        if (selection != null)
            intent.putExtra("scrollToUri", selection);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the picker (FileSaver) from the activity.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, FileSaver.class));
    }

    /**
     * Shows a folder in the file manager app, with the entry selection marked; nothing happens when
     * that app is not installed.
     */
    public static void openInFc(Uri folder, Uri selection, Activity activity, int requestCode) {
        String fcPackage = com.dalnevia.office.util.SystemUtils.getFileCommanderPackage(activity);
        if (fcPackage == null || folder == null)
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, folder);
        intent.setPackage(fcPackage);
        if (selection != null)
            intent.putExtra("scrollToUri", selection);
        com.fenlerel.util.ActivityUtils.startForResult(activity, intent, requestCode);
    }
}

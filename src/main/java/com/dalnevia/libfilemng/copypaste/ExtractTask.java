/*
 * Extracts an archive by treating it as a paste. On the first pass of the paste loop, it lists the
 * archive's entries into the paste state. It then lets PasteTask's loop copy them to the
 * destination given to start. The enumerated flag in the state keeps the listing to one pass. An
 * archive that cannot be read ends the run with a toast before anything is copied.
 */
package com.dalnevia.libfilemng.copypaste;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.office.exceptions.CanceledException;
import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.exceptions.Message;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.NeedZipEncodingException;

import java.util.ArrayList;
import java.util.zip.ZipException;

public final class ExtractTask extends PasteTask {
    /**
     * Adds to the paste state the archive URI and a flag recording whether its entries were
     * already listed.
     */
    private static class PersistentExtractState extends PersistentPasteState {
        public boolean enumerated = false;
        public Uri baseUri = null;
    }
    public final void start(Uri uri, Uri toUri) {
        // The casts here and in runPasteLoop hold because createPasteState returns a
        // PersistentExtractState.
        super.startPaste(uri, null, false, toUri);
        ((PersistentExtractState) getPasteState()).baseUri = uri;
    }

    @Override
    protected final void runPasteLoop() throws CanceledException, FolderNotFoundException, Message, NeedZipEncodingException {
        if (!((PersistentExtractState) getPasteState()).enumerated) {
            try {
                IListEntry[] enumDir = FileEntryFactory.enumFolder(((PersistentExtractState) getPasteState()).baseUri, true, null);
                // The list and the enumerated flag are set under one lock on this task, so code
                // synchronized on it sees both changes or neither.
                synchronized (this) {
                    ((PersistentExtractState) getPasteState())._filesToPaste = new ArrayList<Uri>();
                    for (IListEntry entry : enumDir) {
                        ((PersistentExtractState) getPasteState())._filesToPaste.add(entry.getUri());
                    }
                    ((PersistentExtractState) getPasteState()).enumerated = true;
                }
            } catch (ZipException e) {
                // An archive that cannot be read ends the loop without pasting and leaves
                // enumerated false. The toast is shown only if an activity is current.
                final Activity activity = AppContext.get().getCurrentActivity();
                if(activity != null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(activity, R.string.unsupported_zip_archive, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
        }
        super.runPasteLoop();
    }

    @Override
    protected final PersistentPasteState createPasteState() {
        return new PersistentExtractState();
    }
}

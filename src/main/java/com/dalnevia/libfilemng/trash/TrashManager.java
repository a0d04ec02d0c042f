package com.dalnevia.libfilemng.trash;

import android.os.Environment;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;

/**
 * Finds the trash folder a file goes to: ".trash" at the root of the shared storage for files
 * there, else "trash" in the app's files.
 */
public class TrashManager {

    public final TrashDao dao = new TrashDao();

    public Long getTrashFolderId(IListEntry entry) {
        File storage = Environment.getExternalStorageDirectory();
        String path = entry.getUri().getPath();
        File trash = path != null && storage != null && path.startsWith(storage.getPath() + "/")
                ? new File(storage, ".trash")
                : new File(AppContext.get().getFilesDir(), "trash");
        return dao.getFolderId(trash.getPath());
    }
}

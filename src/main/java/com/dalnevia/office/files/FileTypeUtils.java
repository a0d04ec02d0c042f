package com.dalnevia.office.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.dalnevia.libfilemng.filters.DocumentsFilter;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.office.officeCommon.R;
import com.fenlerel.prefs.PreferenceFactory;

import java.io.File;

/**
 * The "My Documents" folder and the folder chooser's answer. The folder is the one the user chose
 * (kept in the office preferences) or else the device's Documents folder. Without an account the
 * signed-in and signed-out folders are the same.
 */
public class FileTypeUtils extends FolderPreference
    {
    private static final String PREFS = "office_preferences";
    private static final String KEY_DOCUMENTS_FOLDER = "documents_folder";

    private static volatile Uri myDocumentsUri;
    private static volatile Uri resultUri;

    private FileExtFilter filter;

    public FileTypeUtils(Activity activity)
        {
        super(activity, R.string.my_documents_setting, R.string.my_documents_setting, 2, null);
        }

    /** Keeps the folder the user picked as My Documents. */
    @Override
    public void applyFolder(Uri folder)
        {
        PreferenceFactory.get(PREFS).edit().putString(KEY_DOCUMENTS_FOLDER, folder.getPath()).apply();
        init();
        }

    @Override
    protected void resetToDefault()
        {
        PreferenceFactory.get(PREFS).edit().remove(KEY_DOCUMENTS_FOLDER).apply();
        init();
        }

    /** The files the chooser shows beside folders. */
    public void setFilter(FileExtFilter filter)
        {
        this.filter = filter;
        }

    public static FileExtFilter getDefaultFilter()
        {
        return new DocumentsFilter();
        }

    /** Takes the chooser's answer: the picked uri, or none when cancelled. */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        resultUri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        }

    /** The last chooser answer (see onActivityResult). */
    public static Uri getResultUri()
        {
        return resultUri;
        }

    /** Reads the folder setting; called when the file browser starts. */
    public static void init()
        {
        myDocumentsUri = getMyDocumentsFolder();
        }

    public static void onLoggedIn()
        {
        init();
        }

    public static void onLoggedOut()
        {
        init();
        }

    /** The local My Documents folder: the chosen one, or the device's Documents folder. */
    public static Uri getMyDocumentsFolder()
        {
        String path = PreferenceFactory.get(PREFS).getString(KEY_DOCUMENTS_FOLDER, null);
        File dir = TextUtils.isEmpty(path)
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                : new File(path);
        return dir == null ? null : Uri.fromFile(dir);
        }

    /** The My Documents folder the browser and pickers offer. */
    public static Uri getMyDocumentsUri()
        {
        Uri uri = myDocumentsUri;
        if (uri == null)
            {
            init();
            uri = myDocumentsUri;
            }
        return uri;
        }

    /** The folder exported files (such as documents converted to PDF) go to: My Documents. */
    public static Uri getExportDirUri()
        {
        return getMyDocumentsUri();
        }

    /** The local folder exports go to when the export folder is not a local one. */
    public static String getExportDirPath()
        {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        return dir != null ? dir.getPath() : null;
        }

    /** The mime types of the files that can be sent to a chat: the suite's documents. */
    public static String[] getChatFileTypes()
        {
        return new String[]{"application/*", "text/*"};
        }
    }

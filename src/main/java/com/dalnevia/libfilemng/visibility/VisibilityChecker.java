package com.dalnevia.libfilemng.visibility;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.errors.reporting.CrashReporter;
import com.fenlerel.android.AppContext;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.cryptography.CryptoSettings;
import com.dalnevia.libfilemng.cryptography.encrypted.EncryptedName;
import com.dalnevia.libfilemng.cryptography.encrypted.SecuredNames;
import com.dalnevia.libfilemng.cryptography.encrypted.StreamDecryptor;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.filters.NonSecuredFilesFilter;
import com.dalnevia.libfilemng.filters.SecuredFilesFilter;
import com.dalnevia.office.AppSettings;
import com.dalnevia.office.filesList.IListEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Checks visibility of files and folders according to several criteria */
public final class VisibilityChecker {
    /**
     * Uses the user's hidden-file setting and no extension filter.
     */
    public static boolean isNameVisible(String name, boolean isSecured) {
        return isNameAllowed(name, isSecured, null, false);
    }

    /**
     * @param showHiddenFiles if true, hidden files are accepted regardless of
     *                        the user setting
     * @return if <code>name</code> matches the criteria
     */
    private static boolean isNameAllowed(String name, boolean isSecured, FileExtFilter filter, boolean showHiddenFiles) {
        // A null or empty name is accepted. "." and ".." are always rejected.
        if (TextUtils.isEmpty(name)) {
            return true;
        }
        if (name.equals(".") || name.equals("..")) {
            return false;
        }
        // A leading dot hides the name unless the caller or the user setting allows hidden files.
        // For example, ".nomedia" is hidden by default.
        switch (name.charAt(0)) {
            case '.':
                if (!showHiddenFiles && !AppSettings.isShowHiddenFiles()) {
                    return false; // hidden file
                }
        }

        // Callers pass isDirectory here. A prefixed folder name needs encryption enabled and a
        // SecuredNames match. The marker name is hidden in every case.
        if (isSecured) {
            if (name.startsWith("_FileCommanderFolder_")) {
                if (!CryptoSettings.isEncryptionEnabled()) {
                    return false;
                }

                if (SecuredNames.lookup(name, true) == null) {
                    return false; // not recognized as secured folder
                }
            }

            if (name.equalsIgnoreCase(".file_commander_files_do_not_delete")) {
                return false;
            }
        }
        else {
            // File names are expected to arrive already decrypted. An FC extension, in any case,
            // is rejected and reported.
            if (FileUtils.getExtensionNoDot(name).equalsIgnoreCase("FC")) {
                UiUtils.reportUnexpected(false, "Files but NOT dirs are expected to reach here with the decrypted name");
                return false;
            }
        }
        return true;
    }

    public static boolean isEntryVisible(IListEntry entry) {
        return isEntryAllowed(entry, false);
    }

    /**
     * @param showHiddenFiles if true, hidden files are accepted regardless of
     *                        the user setting
     * @return if the name of <code>entry</code> matches the given criteria
     */
    public static boolean isEntryAllowed(IListEntry entry, boolean showHiddenFiles) {
        if (entry == null) {
            return false;
        }
        // Encrypted entries that are not secured are never shown.
        if (entry.isEncrypted() && !entry.isSecured()) {
            return false;
        }
        // The name tests run on the entry name. The dot test sees its first character, and
        // the prefix tests see its start.
        if (!isNameAllowed(entry.getName(), entry.isDirectory(), null, showHiddenFiles)) {
            return false;
        }
        return true;
    }

    public static boolean isEntryMatchingFilter(IListEntry entry, FileExtFilter filter) {
        return isEntryAllowedByFilter(entry, filter, false);
    }

    /**
     * @param filter if not null, only matching files will be accepted
     * @param showHiddenFiles if true, hidden files are accepted regardless of
     *                        the user setting
     * @return if the name of <code>entry</code> matches the given criteria
     */
    public static boolean isEntryAllowedByFilter(IListEntry entry, FileExtFilter filter, boolean showHiddenFiles) {
        if (!isEntryAllowed(entry, showHiddenFiles)) {
            return false;
        }
        // Directories pass any filter. The two secured filter types decide by isSecured alone. Any
        // other filter needs a positive matchScore.
        if (entry.isDirectory()) {
            return true;
        }
        if (filter == null) {
            return true;
        }
        if (filter instanceof SecuredFilesFilter) {
            return entry.isSecured();
        }
        if (filter instanceof NonSecuredFilesFilter) {
            return !entry.isSecured();
        }
        return filter.matchScore(entry.getName()) > 0;
    }

    public static boolean isHiddenFile(final File file) {
        // A file that cannot be read is never counted as hidden.
        if (!file.canRead()) {
            return false;
        }

        return file.getName().startsWith(".");
    }

    /**
     * Tells if the file or folder should be shown. The name of an encrypted file
     * is decrypted before it is checked.
     * @return false if the file cannot be read, its encrypted name is not recognized
     * or its name does not match the criteria
     */
    public static boolean isVisibleFile(final File file) {
        if (!file.canRead()) {
            return false;
        }

        // Directories are checked by their raw name. Files have their name decrypted first and are
        // then checked as non-secured.
        if (file.isDirectory()) {
            return isNameAllowed(file.getName(), true, null, false);
        }

        String name = decryptName(file.getName(), fileStreamOpener, file);
        if (name == null) {
            return false; // scrambled but not recognized
        }

        return isNameAllowed(name, false, null, false);
    }

    private static final StreamOpener fileStreamOpener = new StreamOpener() {
        @Override
        public InputStream open(Object param) throws FileNotFoundException {
            return new FileInputStream((File) param);
        }
    };

    private static final StreamOpener uriStreamOpener = new StreamOpener() {
        @Override
        public InputStream open(Object param) throws FileNotFoundException {
            android.support.v4.provider.DocumentFile df = (android.support.v4.provider.DocumentFile) param;
            ContentResolver cr = AppContext.get().getContentResolver();
            return cr.openInputStream(df.getUri());
        }
    };

    private interface StreamOpener {
        InputStream open(Object param) throws FileNotFoundException;
    }

    /**
     * @return the decrypted name if encrypted, {@code fileName} if not encrypted,
     * or {@code null} if the name cannot be decrypted
     */
    private static String decryptName(String fileName, StreamOpener streamOpener, Object streamOpenerParam) {
        // The stream is opened only for encrypted names. An IOException is reported and gives
        // null. The stream is closed in every case.
        if (!EncryptedName.isEncrypted(fileName)) {
            return fileName;
        }

        EncryptedName encryptedName;
        InputStream is = null;
        try {
            is = streamOpener.open(streamOpenerParam);
            encryptedName = StreamDecryptor.decrypt(is, fileName);
        }
        catch (IOException e) {
            CrashReporter.report(e);
            return null;
        } finally {
            StreamUtils2.closeQuietly(is);
        }

        // An encrypted name that the decryptor does not recognize gives null.
        return (encryptedName != null) ? encryptedName.getPlainName() : null;
    }

}

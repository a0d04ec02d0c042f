package com.dalnevia.office;

import android.net.Uri;

import com.mb.login.cloud.CloudContext;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.FileInfo;
import com.fenlerel.connect.common.files.Revision;
import com.fenlerel.util.UploadResult;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud accounts (Drive, Dropbox, Box, OneDrive, the suite's own cloud): no
 * account can be signed in to in this build, so none exists, nothing is listed, written or
 * uploaded, and saves to an account report an error. Only the global new-account listener is
 * kept, as screens register and unregister it.
 */
public final class NoCloudAccounts implements AccountOperations {
    public static final NoCloudAccounts INSTANCE = new NoCloudAccounts();

    private WeakReference<NewAccountListener> globalNewAccountListener = new WeakReference<>(null);

    private NoCloudAccounts() {
    }

    private static UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("cloud accounts are not available");
    }

    @Override
    public BasicDirFragment createAccountsListFragment() {
        return null;
    }

    @Override
    public BasicDirFragment createAccountFilesFragment(Uri id) {
        return null;
    }

    @Override
    public List<LocationInfo> getLocationInfo(Uri id) {
        List<LocationInfo> locations = new ArrayList<>(1);
        locations.add(new LocationInfo(FileEntryFactory.getFileName(id), id));
        return locations;
    }

    @Override
    public boolean accountExist(Uri uri) {
        return false;
    }

    @Override
    public BaseAccount createGoogleAccount(String id) {
        return null;
    }

    @Override
    public BaseAccount createDummy(AccountType accountType, String id) {
        return null;
    }

    @Override
    public boolean deleteAccount(Uri id) {
        return false;
    }

    @Override
    public synchronized void replaceGlobalNewAccountListener(NewAccountListener newAccountListener) {
        globalNewAccountListener = new WeakReference<>(newAccountListener);
    }

    @Override
    public synchronized void removeGlobalNewAccountListener(NewAccountListener newAccountListener) {
        if (globalNewAccountListener.get() == newAccountListener)
            globalNewAccountListener = new WeakReference<>(null);
    }

    @Override
    public void handleAddAcount(BaseAccount account) {
    }

    @Override
    public BaseAccount handleAddAcount(BaseAccount account, boolean onlyReturnIfVerified) {
        return null;
    }

    @Override
    public void clearPersistedAccountListCache() {
    }

    @Override
    public void uploadFile(Uri uri, ExportResultListener listener, File f, String suggestedName, Files.DeduplicateStrategy strategy) {
        if (listener != null)
            listener.onError(unavailable());
    }

    @Override
    public UploadResult uploadFileToMSCloud(Uri uri, Uri suggestedParent, String suggestedName, CloudUploadParams cloudUploadParams,
                                            CloudContext cloudContext, String cloudId, Files.DeduplicateStrategy strategy,
                                            String baseUri, String guidOrName, Uri authority, boolean reAuth) {
        cloudUploadParams.onUploadFailed(unavailable());
        return null;
    }

    @Override
    public InputStream openInputStream(Uri uri, String cloudFileName) {
        return null;
    }

    @Override
    public boolean writeSupported(Uri uri) {
        return false;
    }

    @Override
    public boolean setThumbnail(Uri uri, InputStream is, String id, long timestamp, String uriID) {
        return false;
    }

    @Override
    public int getFileNameSensitivityImpl(Object baseAccount) {
        return 0;
    }

    @Override
    public Object createNewFolderSyncImpl(Uri uri, BaseAccount account, String email) {
        throw unavailable();
    }

    @Override
    public Object createNewFolderSyncImpl(Uri host, String displayName) {
        throw unavailable();
    }

    @Override
    public Object findAccountImpl(Uri uri) {
        return null;
    }

    @Override
    public Object createMSCloudVersionEntry(IListEntry file, Revision revision) {
        return null;
    }

    @Override
    public Object getCurrentMSCloudAccount() {
        return null;
    }

    @Override
    public Object[] getCachedEntries(Uri uri) {
        return null;
    }

    @Override
    public Object createMSCloudEntry(String accountEmail, FileInfo file) {
        return null;
    }

    @Override
    public void enumAccountsImpl(ArrayList<Object> list, boolean includeDummy) {
    }

    @Override
    public Object[] enumAccountImpl(Uri uri, boolean dirsOnly) {
        return new Object[0];
    }

    @Override
    public Object uploadStreamImpl(Object ibmAccount, Uri uri, String folderPath, InputStream inputStream, String remoteFileName,
                                   String contentType, long modifiedTime, Files.DeduplicateStrategy strategy) {
        throw unavailable();
    }

    @Override
    public Object createEntryForUriImpl(Uri uri) {
        return null;
    }
}

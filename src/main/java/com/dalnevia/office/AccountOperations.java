/*
 * Declares the account layer that office code calls: it builds account list and file fragments,
 * finds, adds and deletes accounts by Uri, uploads files, opens streams and sets thumbnails.
 * Members under the OLD METHODS marker are deprecated and typed as Object or Object[], so callers
 * must cast their results.
 */
package com.dalnevia.office;

import android.net.Uri;

import com.mb.login.cloud.CloudContext;
import com.fenlerel.connect.common.api.Files;
import com.fenlerel.connect.common.files.FileInfo;
import com.fenlerel.connect.common.files.Revision;
import com.fenlerel.util.UploadResult;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.base.BasicDirFragment;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public interface AccountOperations {

    /**
     * Callback that receives each BaseAccount as it is added. It is installed and removed through
     * the two global listener methods below.
     */
    interface NewAccountListener {
        void onAccountAdded(BaseAccount account);
    }

    BasicDirFragment createAccountsListFragment();

    BasicDirFragment createAccountFilesFragment(Uri id);

    List<LocationInfo> getLocationInfo(Uri id);

    boolean accountExist(Uri uri);

    BaseAccount createGoogleAccount(String id);

    BaseAccount createDummy(AccountType accountType, String id);

    boolean deleteAccount(Uri id);

    void replaceGlobalNewAccountListener(NewAccountListener newAccountListener);

    void removeGlobalNewAccountListener(NewAccountListener newAccountListener);

    void handleAddAcount(BaseAccount account);

    /**
     * Overload that returns a BaseAccount. The flag limits the return to accounts that are
     * verified.
     */
    BaseAccount handleAddAcount(BaseAccount account, boolean onlyReturnIfVerified);

    void clearPersistedAccountListCache();

    /**
     * Reports its outcome through ExportResultListener, while uploadFileToMSCloud returns an
     * UploadResult directly.
     */
    void uploadFile(Uri uri, ExportResultListener listener, File f, String suggestedName, Files.DeduplicateStrategy strategy);

    UploadResult uploadFileToMSCloud(Uri uri, Uri suggestedParent, String suggestedName,
                                 CloudUploadParams cloudUploadParams, CloudContext cloudContext,
                                 String cloudId, Files.DeduplicateStrategy strategy,
                                 String baseUri, String guidOrName, Uri authority,
                                 boolean reAuth);

    InputStream openInputStream(Uri uri, String cloudFileName);

    boolean writeSupported(Uri uri);

    boolean setThumbnail(Uri uri, InputStream is, String id, long timestamp, String uriID);

    // OLD METHODS

    @Deprecated
    int getFileNameSensitivityImpl(Object baseAccount);

    @Deprecated
    Object createNewFolderSyncImpl(Uri uri, BaseAccount account, String email);

    @Deprecated
    Object createNewFolderSyncImpl(Uri host, String displayName);

    @Deprecated
    Object findAccountImpl(Uri uri);

    @Deprecated
    Object createMSCloudVersionEntry(IListEntry file, Revision revision);

    @Deprecated
    Object getCurrentMSCloudAccount();

    @Deprecated
    Object[] getCachedEntries(Uri uri);

    @Deprecated
    Object createMSCloudEntry(String accountEmail, FileInfo file);

    @Deprecated
    void enumAccountsImpl(ArrayList<Object> list, boolean includeDummy);

    @Deprecated
    Object[] enumAccountImpl(Uri uri, boolean dirsOnly);

    /**
     * The account parameter is typed Object, in line with the other deprecated members.
     */
    @Deprecated
    Object uploadStreamImpl(Object ibmAccount, Uri uri, String folderPath,
                            InputStream inputStream,
                            String remoteFileName, String contentType,
                            long modifiedTime, Files.DeduplicateStrategy strategy);

    @Deprecated
    Object createEntryForUriImpl(Uri uri);
}

package com.fenlerel.pdf;

import android.content.res.AssetManager;

import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.security.PDFSecurityHandler;
import com.fenlerel.pdf.security.PDFStandardSecurityHandler;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureCache;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.StandardSecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A PDF document of the engine, over Apache PDFBox. The file is read into memory, so that it can be
 * saved over itself and signed incrementally. Document states (pushState, popState, undo, redo)
 * are saved copies of the document; the first state is the file as it was opened.
 */
public class PDFDocument {

    /**
     * Rights a user asks for; with an encrypted file they follow its permissions.
     */
    public enum PDFPermission {
        EXTRACT,
        ANNOTS_MODIFY,
        FORM_FILL_IN,
        SECURITY_CHANGE
    }

    protected long _endOffset;

    private PDDocument pdDoc;
    private byte[] source;
    private String password;
    private boolean passwordNeeded;
    private boolean ownerAccess;
    private boolean modified;
    private PDFSecurityHandler outputSecurityHandler;
    private PDFForm form;
    private final List<byte[]> states = new ArrayList<byte[]>();
    private final List<PDFPrivateData> stateData = new ArrayList<PDFPrivateData>();
    private int stateIndex;
    private PDFPrivateData privateData;
    private final Map<COSDictionary, Object> signatureResults = new IdentityHashMap<COSDictionary, Object>();
    private final Map<COSObjectKey, COSBase> newObjects = new HashMap<COSObjectKey, COSBase>();
    private final long[] lockOwners = new long[2];
    private final int[] lockCounts = new int[2];

    protected PDFDocument() {
    }

    /**
     * Makes the engine ready: the cryptographic provider that signatures and encryption use.
     */
    public static synchronized void loadLibrary() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
            Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Starts a new, empty document.
     */
    protected final void init() throws PDFError {
        pdDoc = new PDDocument();
        source = null;
        resetStates();
    }

    /**
     * Opens a file; with endOffset > 0 only its first endOffset bytes, an earlier revision. A file
     * that needs a password opens with no pages until setPassword is given the right one.
     */
    protected final void init(String path, long endOffset) throws PDFError {
        _endOffset = endOffset;
        try {
            RandomAccessFile f = new RandomAccessFile(path, "r");
            try {
                long len = endOffset > 0 && endOffset < f.length() ? endOffset : f.length();
                source = new byte[(int) len];
                f.readFully(source);
            } finally {
                f.close();
            }
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_IO, e);
        }
        password = null;
        passwordNeeded = false;
        load(source, "");
        resetStates();
    }

    /**
     * Opens a document from its bytes (graphics kept as a small document).
     */
    final void init(byte[] data) throws PDFError {
        _endOffset = 0;
        source = data;
        password = null;
        passwordNeeded = false;
        load(source, "");
        resetStates();
    }

    private void load(byte[] data, String pwd) throws PDFError {
        try {
            PDDocument doc = Loader.loadPDF(data, pwd == null ? "" : pwd);
            closeDocument();
            pdDoc = doc;
            passwordNeeded = false;
            ownerAccess = isOwnerPassword(doc, pwd);
        } catch (InvalidPasswordException e) {
            if (pwd == null || pwd.isEmpty()) {
                closeDocument();
                passwordNeeded = true;
                return;
            }
            throw new PDFError(PDFError.PDF_ERR_ACCESS_DENIED, e);
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_INVALID_FORMAT, e);
        }
    }

    private void closeDocument() {
        if (form != null) {
            PDFHandles.release(form);
            form = null;
        }
        newObjects.clear();
        signatureResults.clear();
        if (pdDoc != null) {
            PDFHandles.release(pdDoc);
            try {
                pdDoc.close();
            } catch (IOException e) {
                PDFTrace.e("Error closing document", e);
            }
            pdDoc = null;
        }
    }

    private void resetStates() {
        states.clear();
        stateData.clear();
        states.add(source);
        stateData.add(null);
        stateIndex = 0;
        modified = false;
    }

    /**
     * The PDFBox document; null while a password is needed.
     */
    public final PDDocument getPDDocument() {
        return pdDoc;
    }

    public final long getHandle() {
        return PDFHandles.handleOf(null, this);
    }

    public final long getEndOffset() {
        return _endOffset;
    }

    public final boolean isDocRevision() {
        return _endOffset > 0;
    }

    public final int pageCount() {
        return pdDoc == null ? 0 : pdDoc.getNumberOfPages();
    }

    public final String getPassword() {
        return password;
    }

    public final boolean requiresPassword() {
        return passwordNeeded;
    }

    /**
     * Opens the document again with the password: the user password opens a protected file, the
     * owner password gives full access. Returns 0, or PDFError.PDF_ERR_ACCESS_DENIED when the
     * password is wrong; the document then stays as it was.
     */
    public final int setPassword(String pwd) {
        if (source == null)
            return PDFError.PDF_ERR_ACCESS_DENIED;
        try {
            PDDocument doc = Loader.loadPDF(source, pwd == null ? "" : pwd);
            closeDocument();
            pdDoc = doc;
            passwordNeeded = false;
            ownerAccess = isOwnerPassword(doc, pwd);
            password = pwd;
            resetStates();
            return PDFError.PDF_NO_ERROR;
        } catch (InvalidPasswordException e) {
            return PDFError.PDF_ERR_ACCESS_DENIED;
        } catch (IOException e) {
            return PDFError.PDF_ERR_INVALID_FORMAT;
        }
    }

    /**
     * True for a file without encryption, or when the password is its owner password.
     */
    private static boolean isOwnerPassword(PDDocument doc, String pwd) throws IOException {
        PDEncryption enc = doc.getEncryption();
        if (enc == null)
            return true;
        COSArray ids = doc.getDocument().getDocumentID();
        byte[] id = ids != null && ids.size() > 0 && ids.getObject(0) instanceof COSString
                ? ((COSString) ids.getObject(0)).getBytes() : new byte[0];
        return new StandardSecurityHandler().isOwnerPassword(pwd == null ? "" : pwd, enc.getUserKey(), enc.getOwnerKey(),
                enc.getPermissions(), id, enc.getRevision(), enc.getLength() / 8, enc.isEncryptMetaData());
    }

    private AccessPermission permissions() {
        return pdDoc == null ? null : pdDoc.getCurrentAccessPermission();
    }

    public final boolean isPermissionGranted(PDFPermission permission) {
        if (pdDoc == null)
            return false;
        if (ownerAccess)
            return true;
        AccessPermission ap = permissions();
        switch (permission) {
            case EXTRACT:
                return ap.canExtractContent();
            case ANNOTS_MODIFY:
                return ap.canModifyAnnotations();
            case FORM_FILL_IN:
                return ap.canFillInForm() || ap.canModifyAnnotations();
            default:
                return false;
        }
    }

    /**
     * True when the permission is refused now but the owner password would grant it.
     */
    public final boolean requiresFullAccess(PDFPermission permission) {
        return pdDoc != null && pdDoc.isEncrypted() && !isPermissionGranted(permission);
    }

    /**
     * A revision of a signed file, or a file opened without the right to change it, is read only.
     */
    public boolean isReadOnly() {
        return pdDoc == null || isDocRevision()
                || (!ownerAccess && !permissions().canModify());
    }

    public final PDFForm getForm() throws PDFError {
        if (pdDoc == null)
            throw new PDFError(PDFError.PDF_ERR_ACCESS_DENIED);
        if (form == null)
            form = new PDFForm(this);
        return form;
    }

    public final PDFSecurityHandler getSecurityHandler() throws PDFError {
        if (pdDoc == null)
            throw new PDFError(PDFError.PDF_ERR_ACCESS_DENIED);
        return pdDoc.isEncrypted() ? new PDFStandardSecurityHandler(getHandle()) : new PDFSecurityHandler(getHandle());
    }

    /**
     * The security that the next save writes: a standard handler encrypts with its passwords and
     * permissions, a handler of type NONE removes the encryption.
     */
    public final void setOutputSecurityHandler(PDFSecurityHandler handler) {
        outputSecurityHandler = handler;
    }

    // page labels

    private PDPageLabels pageLabels() {
        if (pdDoc == null)
            return null;
        try {
            return pdDoc.getDocumentCatalog().getPageLabels();
        } catch (IOException e) {
            return null;
        }
    }

    public final boolean hasPageLabels() {
        return pageLabels() != null;
    }

    public final String getPageLabel(int pageIndex) throws PDFError {
        PDPageLabels labels = pageLabels();
        if (labels == null)
            return String.valueOf(pageIndex + 1);
        String[] all = labels.getLabelsByPageIndices();
        return pageIndex >= 0 && pageIndex < all.length && all[pageIndex] != null ? all[pageIndex] : String.valueOf(pageIndex + 1);
    }

    public final boolean allLabelsAreDecimals() {
        PDPageLabels labels = pageLabels();
        if (labels == null)
            return true;
        for (String label : labels.getLabelsByPageIndices())
            if (label == null || !label.matches("[0-9]+"))
                return false;
        return true;
    }

    // signatures

    public final boolean hasSignatures() {
        if (pdDoc == null)
            return false;
        for (PDSignature s : pdDoc.getSignatureDictionaries())
            if (s.getContents() != null && s.getContents().length > 0)
                return true;
        return false;
    }

    /**
     * The status of all signatures together: NOT_SIGNED, or the worst of their statuses.
     */
    public final PDFSignatureConstants.SigStatus getSignaturesStatus() {
        PDFSignatureConstants.SigStatus status = PDFSignatureConstants.SigStatus.NOT_SIGNED;
        try {
            PDFSignatureCache cache = getSignatureCache();
            for (PDFSignature sig = cache.findNext(null); sig != null; sig = cache.findNext(sig)) {
                PDFSignatureConstants.SigStatus s = sig.getStatus();
                if (status == PDFSignatureConstants.SigStatus.NOT_SIGNED || s == PDFSignatureConstants.SigStatus.INVALID
                        || (s != PDFSignatureConstants.SigStatus.VALID && status == PDFSignatureConstants.SigStatus.VALID))
                    status = s;
            }
        } catch (PDFError e) {
            // a signature that cannot be read makes the whole unknown
            PDFTrace.e("Error reading the signatures", e);
            return PDFSignatureConstants.SigStatus.NOT_VALIDATED;
        }
        return status;
    }

    public final PDFSignatureCache getSignatureCache() throws PDFError {
        return new PDFSignatureCache(this);
    }

    /**
     * Checks every signature; their statuses can then be read from PDFSignature.
     */
    public final void verifyAllSignatures(PDFCancellationSignal cancel, PDFProgressListener progress) throws PDFError {
        if (pdDoc == null)
            throw new PDFError(PDFError.PDF_ERR_ACCESS_DENIED);
        List<PDSignature> sigs = pdDoc.getSignatureDictionaries();
        if (progress != null)
            progress.setProgressMax(sigs.size());
        int done = 0;
        for (PDSignature sig : sigs) {
            if (cancel != null && cancel.isCancelled())
                throw new PDFError(PDFError.PDF_ERR_CANCELLED);
            if (sig.getContents() != null && sig.getContents().length > 0)
                signatureResults.put(sig.getCOSObject(), PDFSignature.verify(this, sig));
            if (progress != null)
                progress.setProgress(++done);
        }
    }

    /**
     * The outcome of checking the signature dictionary, null before verifyAllSignatures.
     */
    public final Object getSignatureResult(COSDictionary sig) {
        return signatureResults.get(sig);
    }

    /**
     * A certifying signature must be the first one: allowed while the file has no signature.
     */
    public final boolean isCertifyAllowed() {
        return !hasSignatures();
    }

    // states

    public final void setModified() {
        modified = true;
    }

    public final boolean isModified() {
        return modified || stateIndex > 0;
    }

    public final void setPrivateData(PDFPrivateData data) {
        privateData = data;
    }

    public final long getPrivateDataNative() {
        PDFPrivateData data = stateData.get(stateIndex);
        return data == null ? 0 : PDFHandles.handleOf(this, data);
    }

    /**
     * Records the document as it is now as a new state; later states (redo) are dropped. A state
     * pushed with no change since the last one shares its data, and undo and redo pass over it.
     * The private data set before goes with the new state.
     */
    public final void pushState() throws PDFError {
        byte[] data = modified ? saveToBytes(false) : states.get(stateIndex);
        while (states.size() > stateIndex + 1) {
            states.remove(states.size() - 1);
            stateData.remove(stateData.size() - 1);
        }
        states.add(data);
        stateData.add(privateData);
        privateData = null;
        stateIndex++;
        modified = false;
    }

    /**
     * Drops the newest state; with restore, the document returns to it, leaving out every change
     * made after it was pushed.
     */
    public final void popState(boolean restore) throws PDFError {
        if (stateIndex == 0)
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        byte[] data = states.remove(stateIndex);
        stateData.remove(stateIndex);
        stateIndex--;
        if (restore)
            reload(data);
    }

    /**
     * Leaves out every change made since the last state.
     */
    public final void restoreLastStableState() throws PDFError {
        reload(states.get(stateIndex));
    }

    private int previousState() {
        int i = stateIndex;
        while (i > 0 && states.get(i - 1) == states.get(stateIndex))
            i--;
        return i - 1;
    }

    private int nextState() {
        int i = stateIndex + 1;
        while (i < states.size() && states.get(i) == states.get(stateIndex))
            i++;
        if (i >= states.size())
            return -1;
        while (i + 1 < states.size() && states.get(i + 1) == states.get(i))
            i++;
        return i;
    }

    public final boolean canUndo() {
        return modified || previousState() >= 0;
    }

    public final boolean canRedo() {
        return !modified && nextState() >= 0;
    }

    /**
     * Goes back to the state before the document as it is now; changes not yet pushed become a
     * state of their own first, so that redo brings them back.
     */
    public final void undo() throws PDFError {
        if (modified)
            pushState();
        int target = previousState();
        if (target < 0)
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        stateIndex = target;
        reload(states.get(stateIndex));
    }

    public final void redo() throws PDFError {
        int target = canRedo() ? nextState() : -1;
        if (target < 0)
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        stateIndex = target;
        reload(states.get(stateIndex));
    }

    private void reload(byte[] data) throws PDFError {
        if (data == null) {
            closeDocument();
            pdDoc = new PDDocument();
        } else {
            load(data, password);
        }
        modified = false;
    }

    // saving

    /**
     * The document as it is now, as the bytes of a file.
     */
    public final byte[] saveCopy() throws PDFError {
        return saveToBytes(false);
    }

    private byte[] saveToBytes(boolean applySecurity) throws PDFError {
        if (pdDoc == null)
            throw new PDFError(PDFError.PDF_ERR_ACCESS_DENIED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, applySecurity);
        return out.toByteArray();
    }

    private void write(OutputStream out, boolean applySecurity) throws PDFError {
        try {
            if (applySecurity && outputSecurityHandler != null)
                applySecurity(outputSecurityHandler);
            pdDoc.save(out);
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_IO, e);
        }
    }

    private void applySecurity(PDFSecurityHandler handler) throws IOException {
        StandardProtectionPolicy policy = handler.protectionPolicy();
        if (policy != null) {
            pdDoc.setAllSecurityToBeRemoved(false);
            pdDoc.protect(policy);
            password = handler.openPassword();
        } else {
            pdDoc.setAllSecurityToBeRemoved(true);
            password = null;
        }
    }

    public final void save(String path) throws PDFError {
        save(path, 0, null);
    }

    /**
     * Writes the document to the file, with the output security if one was set. The file is
     * written beside its place and moved there, so a document may be saved over its own file.
     */
    public final void save(String path, int options, PDFProgressListener progress) throws PDFError {
        if (pdDoc == null)
            throw new PDFError(PDFError.PDF_ERR_ACCESS_DENIED);
        File dst = new File(path);
        File tmp = new File(dst.getAbsolutePath() + ".tmp");
        try {
            if (progress != null)
                progress.setProgressMax(pageCount());
            OutputStream out = new FileOutputStream(tmp);
            try {
                write(out, true);
            } finally {
                out.close();
            }
            if (progress != null)
                progress.setProgress(pageCount());
            if (!tmp.renameTo(dst)) {
                dst.delete();
                if (!tmp.renameTo(dst))
                    throw new IOException("Cannot write " + dst);
            }
        } catch (PDFError e) {
            tmp.delete();
            throw e;
        } catch (IOException e) {
            tmp.delete();
            throw new PDFError(PDFError.PDF_ERR_IO, e);
        }
        modified = false;
    }

    /**
     * Opens the file that the document was saved or signed to in its place, with the password of
     * the output security if one was set.
     */
    public final void reopen(String path) throws PDFError {
        String pwd = password;
        init(path, 0);
        outputSecurityHandler = null;
        if (passwordNeeded && pwd != null)
            PDFError.throwError(setPassword(pwd));
    }

    public void close() {
        closeDocument();
        PDFHandles.release(this);
        states.clear();
        stateData.clear();
        source = null;
    }

    private com.fenlerel.pdf.ui.BitmapCache bitmapCache;

    /**
     * The disk cache of the viewer's rendered pages, in the cache folder; null without a folder.
     */
    public final synchronized com.fenlerel.pdf.ui.BitmapCache getBitmapCache() {
        File dir = getCacheDir();
        if (dir == null)
            return null;
        if (bitmapCache == null)
            bitmapCache = new com.fenlerel.pdf.ui.BitmapCache(new File(dir, "pages"));
        return bitmapCache;
    }

    // hooks of the host

    public AssetManager getAssets() {
        return null;
    }

    public File getCacheDir() {
        return null;
    }

    protected void clearCache() {
        File dir = getCacheDir();
        if (dir != null)
            UtilsSE.deleteDir(dir);
    }

    /**
     * Asked for a font that a file names but does not hold; the base engine has no font folders
     * of its own, so a host answers with a path or null.
     */
    public String getSystemFontPath(String name, String alias, int bold, int italic, int attempt) {
        return null;
    }

    /**
     * Lock callbacks: a host blocks in onLock until incrementLockCount grants the lock.
     */
    public void onLock(int id) {
        incrementLockCount(id, Thread.currentThread().getId());
    }

    public void onUnlock(int id) {
        decrementLockCount(id, Thread.currentThread().getId());
    }

    public int onTryLock(int id) {
        return incrementLockCount(id, Thread.currentThread().getId());
    }

    /**
     * Takes the lock for the thread (again, if it holds it already) and returns 0; returns the
     * holder's count, nonzero, while another thread holds it.
     */
    protected final synchronized int incrementLockCount(int id, long threadId) {
        if (lockCounts[id] != 0 && lockOwners[id] != threadId)
            return lockCounts[id];
        lockOwners[id] = threadId;
        lockCounts[id]++;
        return 0;
    }

    /**
     * Releases one hold of the thread and returns how many holds are left.
     */
    protected final synchronized int decrementLockCount(int id, long threadId) {
        if (lockCounts[id] > 0 && lockOwners[id] == threadId)
            lockCounts[id]--;
        return lockCounts[id];
    }

    /**
     * The id of an object of the document; an object made in this session gets a new number.
     */
    public final synchronized PDFObjectIdentifier objectId(COSBase object) {
        COSObjectKey key = object.getKey();
        if (key == null && pdDoc != null) {
            COSDocument cos = pdDoc.getDocument();
            long n = cos.getHighestXRefObjectNumber() + 1;
            cos.setHighestXRefObjectNumber(n);
            key = new COSObjectKey(n, 0);
            object.setKey(key);
        }
        if (key == null)
            return new PDFObjectIdentifier();
        newObjects.put(key, object);
        return new PDFObjectIdentifier((int) key.getNumber(), key.getGeneration());
    }

    /**
     * The object of the document with the given id, or null.
     */
    public final synchronized COSBase object(int number, int generation) {
        if (pdDoc == null)
            return null;
        COSObjectKey key = new COSObjectKey(number, generation);
        COSBase o = newObjects.get(key);
        if (o != null)
            return o;
        COSObject obj = pdDoc.getDocument().getObjectFromPool(key);
        return obj == null ? null : obj.getObject();
    }

    /**
     * The file as it was opened, the base of an incremental save.
     */
    public final byte[] getSource() {
        return source;
    }

    /**
     * Keeps the document's catalog reachable for the form and signature classes.
     */
    public final PDDocumentCatalog getCatalog() throws PDFError {
        if (pdDoc == null)
            throw new PDFError(PDFError.PDF_ERR_ACCESS_DENIED);
        return pdDoc.getDocumentCatalog();
    }
}

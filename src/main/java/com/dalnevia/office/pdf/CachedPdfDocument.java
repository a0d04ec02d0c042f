/*
 * Subclasses PDFDocument to supply Android-side callbacks: assets from the application context, a
 * cache directory under baseDir, blocking locks on per-id monitors, and font paths looked up in
 * FontRegistry first. The open methods load the native library, construct the document, then call
 * init. getCacheDir picks or creates its directory once and reuses it until clearCache resets it.
 * onLock, onTryLock and onUnlock share lockMonitors with the inherited lock-count methods.
 */
package com.dalnevia.office.pdf;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTrace;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class CachedPdfDocument extends PDFDocument {
    Context context;
    File baseDir;

    /**
     * Gets every name passed to getSystemFontPath; as a set, a font asked for repeatedly is stored
     * once.
     */
    Set<String> requestedFonts = new HashSet<String>();

    protected File cacheDir = null;
    /**
     * Two monitors, so the only valid lock ids are 0 and 1; any other id throws
     * ArrayIndexOutOfBoundsException in the lock methods.
     */
    protected Object[] lockMonitors;

    /**
     * The native library has to be loaded before the document is constructed and initialised.
     */
    public static PDFDocument open(Context context, File baseDir) throws PDFError {
        loadLibrary();
        CachedPdfDocument doc = new CachedPdfDocument(context, baseDir);
        doc.init();
        return doc;
    }

    /**
     * Same as open, but init gets the absolute path of f and the end offset, which getCacheDir
     * later uses in the directory prefix.
     */
    public static PDFDocument openWithOffset(Context context, File f, long endOffset, File baseDir)
            throws PDFError {
        loadLibrary();
        CachedPdfDocument doc = new CachedPdfDocument(context, baseDir);
        doc.init(f.getAbsolutePath(), endOffset);
        return doc;
    }

    private CachedPdfDocument(Context context, File baseDir) {
        this.context = context.getApplicationContext();
        this.baseDir = baseDir;

        lockMonitors = new Object[2];
        for (int i = 0; i < lockMonitors.length; i++)
            lockMonitors[i] = new Object();
    }

    @Override
    public final AssetManager getAssets() {
        return this.context.getAssets();
    }

    @Override
    public final File getCacheDir() {
        if (cacheDir == null) {
            // With an end offset of 1 the prefix is ".pdf.1."; the trailing dot keeps it from
            // matching a directory such as ".pdf.12.x".
            final String prefix = ".pdf." + String.valueOf(_endOffset) + ".";
            File[] existing = baseDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(prefix);
                }
            });

            // Reuse the most recently modified matching directory
            File cacheDir = null;
            // listFiles returns null when baseDir is not a readable directory, and then a new
            // directory is created below.
            if (existing != null) {
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < existing.length; ++i) {
                    boolean use = false;
                    File file = existing[i];
                    if (cacheDir == null) {
                        use = true;
                    } else {
                        final long lm1 = file.lastModified();
                        final long lm2 = cacheDir.lastModified();
                        // Only a strictly newer time replaces the choice, so on a tie the entry
                        // listed first is kept.
                        if (lm1 > lm2) {
                            use = true;
                        }
                    }
                    if (use) {
                        cacheDir = file;
                    }
                }
            }

            if (cacheDir == null) {
                // The random UUID suffix makes the new name unique under the shared prefix. The
                // mkdirs result is only logged, so the File is returned even if creation failed.
                cacheDir = new File(baseDir, prefix + UUID.randomUUID().toString());
                boolean res = cacheDir.mkdirs();
                PDFTrace.d("Create cache dir: " + cacheDir.getAbsolutePath() + ", res=" + String.valueOf(res));
            } else {
                PDFTrace.d("Use existing cache dir: " + cacheDir.getAbsolutePath());
            }

            this.cacheDir = cacheDir;
        }
        return this.cacheDir;
    }

    @Override
    protected final void clearCache() {
        super.clearCache();
        // Clearing the field makes the next getCacheDir call scan baseDir again.
        cacheDir = null;

        // Taking and then releasing lock 0 makes clearCache wait until lock 0 can be acquired.
        onLock(0);
        onUnlock(0);
    }

    @Override
    public final void onLock(int id) {
        final Object monitor = lockMonitors[id];
        synchronized (monitor) {
            final long threadId = Thread.currentThread().getId();
            int lockCount = incrementLockCount(id, threadId);
            // Each wake-up, whether from notifyAll in onUnlock or spurious, tries the count again.
            // An interrupt is only printed, so the thread goes on waiting.
            while (lockCount != 0) {
                try {
                    lockMonitors[id].wait();
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                lockCount = incrementLockCount(id, threadId);
            }
        }
    }

    @Override
    public final void onUnlock(int id) {
        final Object monitor = lockMonitors[id];
        synchronized (monitor) {
            final long threadId = Thread.currentThread().getId();
            int lockCount = decrementLockCount(id, threadId);
            // Waiters are woken only when the count for this id returns to 0.
            if (lockCount == 0) {
                monitor.notifyAll();
            }
        }
    }

    @Override
    public final int onTryLock(int id) {
        final Object monitor = lockMonitors[id];
        synchronized (monitor) {
            final long threadId = Thread.currentThread().getId();
            // Returns the count without waiting; the caller decides what a nonzero result means.
            return incrementLockCount(id, threadId);
        }
    }

    @Override
    public final String getSystemFontPath(String name, String alias,
            int bold, int italic, int attempt) {

        requestedFonts.add(name);

        // Attempt 0 belongs to FontRegistry; later attempts are shifted down by one, so attempt 1
        // reaches super as 0. If the registry has no path, attempt 0 also goes to super as 0.
        if (attempt == 0) {
            String fontPath = FontRegistry.getFontPath(name);
            if (fontPath != null)
                return fontPath;
        } else {
            --attempt;
        }
        return super.getSystemFontPath(name, alias, bold, italic, attempt);
    }
}

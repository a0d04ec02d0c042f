/*
 * Gathers static helpers used across the app for files and paths: storage-location tests, path and
 * name string parsing, file name validation, copying, deleting, zipping, reading small config
 * files, and mapping extensions to string and drawable resources. Most methods stand alone. They
 * share the application context from AppContext, the external storage root from Environment, and
 * two lazily built Jackson mappers. resolveUri only works after some caller has assigned
 * uriResolver. The name parsers getFileName and getExtension feed makeUniqueFile and
 * replaceExtension. The extension tables fall back from explicit matches to Component extension
 * sets and then to MIME type prefixes.
 */
package com.fenlerel.util;

import android.content.Context;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fenlerel.android.AppContext;
import com.fenlerel.office.common.R;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.Component;
import com.dalnevia.office.Platform;
import com.dalnevia.office.util.Counter;
import com.dalnevia.office.util.EmailUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility functions, for general files manipulation
 */
public final class FileUtils {

    /**
     * Computed once when the class loads, from the external storage root at that moment; it has no
     * trailing slash, which isInAndroidDir relies on for its boundary check.
     */
    public final static String androidDirPath = Environment.getExternalStorageDirectory().getPath() + "/Android";
    /**
     * Both mappers start null and are built on first request by getMapper and getPrettyMapper
     * under the class lock, then reused for the life of the process.
     */
    private static ObjectMapper mapper;
    private static ObjectMapper prettyMapper;

    /**
     * Pluggable mapping from one Uri to another, supplied from outside this class through the
     * static uriResolver field.
     */
    public interface UriResolver {
        Uri resolve(Uri in);
    }

    /**
     * Must be assigned before resolveUri is called, since resolveUri dereferences it with no null
     * check.
     */
    public static UriResolver uriResolver;

    public static Uri resolveUri(Uri in) {
        return uriResolver.resolve(in);
    }

    public static boolean isInAppStorage(Uri uri) {
        return isInAppExternalStorage(uri.getPath());
    }

    /**
     * A path is in app storage when it lies under the parent of an app-private directory, or under
     * any of the app's external files directories. Calling getDir also creates the "test"
     * directory if it is absent; only its parent is used for the comparison.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isInAppExternalStorage(String path) {
        if (path.startsWith(AppContext.get().getDir("test", 0).getParent()))
            return true;

        // Before KitKat only the primary external files directory exists; from KitKat on, one
        // directory is returned per storage volume.
        File photoDirs[] = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                ? new File[]{AppContext.get().getExternalFilesDir(null)}
                : AppContext.get().getExternalFilesDirs(null);
        // Entries can be null for volumes that are not currently available, so they are skipped
        // rather than compared.
        for (File dir : photoDirs)
            if (dir != null)
                if (path.startsWith(dir.getAbsolutePath()))
                    return true;
        return false;
    }


    /**
     * Only file: URIs are accepted (asserted). The decision comes from File.canWrite on the URI's
     * path.
     */
    public static boolean isReadOnlyUri(Uri uri) {
        UiUtils.assertTrue("file".equals(uri.getScheme()));
        String path = uri.getPath();
        return isNotWritable(path);
    }

    /**
     * A SecurityException while probing is reported as "not read-only", so such a path counts as
     * writable.
     */
    @SuppressWarnings("JavaDoc")
    private static boolean isNotWritable(String filePath) {
        try {
            return !new File(filePath).canWrite();
        } catch (SecurityException se) {
            return false;
        }
    }

    /**
     * Tries a cheap rename first, which fails across filesystems. In that case the contents are
     * copied and the source file is left where it was.
     */
    public static void moveFile(File source, File dest) {
        boolean ok = source.renameTo(dest);
        if (!ok)
            copyFile(source, dest);
    }

    /**
     * Always returns the root with exactly one trailing slash, so callers can prefix-match or
     * append names directly.
     */
    @SuppressWarnings("JavaDoc")
    public static String getStorageRootPath() {
        final String root = Environment.getExternalStorageDirectory().getPath();
        return root.endsWith("/") ? root : root + "/";
    }

    /**
     * Two nulls, or the same instance, are equal. Under the external storage root the comparison
     * ignores case, so "/sdcard/Docs/a.txt" equals "/sdcard/docs/A.TXT". Elsewhere it is an exact
     * match.
     */
    @SuppressWarnings("JavaDoc")
    public static boolean pathsEqual(String path1, String path2) {
        if (path1 == path2)
            return true;
        if (path1 == null || path2 == null)
            return false;

        final String root = getStorageRootPath();
        boolean isOnOurStorage = path1.startsWith(root) && path2.startsWith(root);
        if (isOnOurStorage)
            return path1.equalsIgnoreCase(path2);
        return path1.equals(path2);
    }

    /**
     * Falls back to the download cache directory when no external storage directory is reported.
     */
    @SuppressWarnings("JavaDoc")
    public static File getStorageRootDir() {
        final File extDir = Environment.getExternalStorageDirectory();
        return extDir != null ? extDir : Environment.getDownloadCacheDirectory();
    }

    @SuppressWarnings("JavaDoc")
    public static File getAppExternalFilesDir() {
        return AppContext.get().getExternalFilesDir(null);
    }

    /**
     * Matches the Android directory itself or anything below it, but not siblings that share the
     * prefix: with "/sdcard/Android", "/sdcard/Android/obb" is true while "/sdcard/AndroidX" is
     * false, because the character after the prefix must be '/'.
     */
    @SuppressWarnings("JavaDoc")
    public static boolean isInAndroidDir(String path) {
        if (path == null || !path.startsWith(androidDirPath))
            return false;
        final int len = androidDirPath.length();
        return (path.length() == len) || (path.charAt(len) == '/');
    }

    /**
     * Any failure, checked exceptions included, is rethrown unchecked through sneakyThrow. Both
     * streams are closed in every case.
     */
    @SuppressWarnings("JavaDoc")
    public static void copyFile(File src, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            StreamUtils2.copy(in, out);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            StreamUtils2.closeQuietly(in, out);
        }
    }

    /**
     * Deletes a file or a whole directory tree.
     *
     * @param file -
     * @return true if everything was deleted
     */
    public static boolean deleteRecursively(File file) {
        boolean noExceptions = true;
        try {
            boolean ok = true;
            final File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    ok = (deleteRecursively(child) && ok);
            // On the normal path the result is false as soon as any deletion fails.
            return ok && file.delete();
        } catch (Throwable e) {
            // An exception anywhere in the tree makes the method return false.
            noExceptions = false;
        }
        return noExceptions;
    }

    @SuppressWarnings("JavaDoc")
    public static void writeStringToFile(File file, String content) {
        try {
            PrintWriter out = new PrintWriter(new FileOutputStream(file));
            out.print(content);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("JavaDoc")
    public static String readFileToString(File file) {
        String output = "";

        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));

            // This is an expanded try-with-resources: the reader is closed on both paths, and a
            // close failure after an earlier error is attached to that error as suppressed rather
            // than replacing it.
            Throwable t = null;
            try {
                String lineSeperator = System.getProperty("line.separator");
                StringBuilder fileContents = new StringBuilder();

                String nextLine = "";
                while ((nextLine = bufferedReader.readLine()) != null) {
                    fileContents.append(nextLine);
                    fileContents.append(lineSeperator);
                }

                output = fileContents.toString();
            } catch (Throwable tr) {
                t = tr;
                throw tr;
            } finally {
                if (t != null) {
                    try {
                        bufferedReader.close();
                    } catch (Throwable tr) {
                        t.addSuppressed(tr);
                    }
                } else {
                    bufferedReader.close();
                }
            }

        } catch (Throwable e) {
            return "";
        }
        return output;
    }

    /**
     * Decodes a bitmap from the stream and writes it as png
     *
     * @return number of bytes written
     */
    @SuppressWarnings("JavaDoc")
    public static int writeBitmapAsPng(InputStream bmp, OutputStream png) {
        Bitmap bitmap = BitmapFactory.decodeStream(bmp);
        // An undecodable stream gives null from decodeStream and is reported as 0 bytes written.
        if (bitmap == null)
            return 0;
        CountingOutputStream cos = new CountingOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, cos);
        // Frees the pixel memory right away, since the bitmap is not used after compressing.
        bitmap.recycle();
        return cos.count;
    }

    /**
     * Forwards every call to the wrapped stream and adds up the bytes passed through each write
     * overload. The int counter wraps after 2^31-1 bytes.
     */
    public static final class CountingOutputStream extends OutputStream {
        OutputStream out;
        /**
         * Read directly by writeBitmapAsPng after compressing; it is not reset by flush or close.
         */
        int count = 0;

        public CountingOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public final void write(int oneByte) throws IOException {
            out.write(oneByte);
            ++count;
        }

        @Override
        public final void close() throws IOException {
            out.close();
        }

        @Override
        public final void flush() throws IOException {
            out.flush();
        }

        @Override
        public final void write(byte[] buffer, int offset, int len) throws IOException {
            out.write(buffer, offset, len);
            count += len;
        }

        @Override
        public final void write(byte[] buffer) throws IOException {
            out.write(buffer);
            count += buffer.length;
        }
    }

    @SuppressWarnings("JavaDoc")
    public static boolean isOnExternalStorage(String path) {
        final String root = Environment.getExternalStorageDirectory().getPath();
        final String prefix = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        return path.startsWith(prefix);
    }

    /**
     * Hidden means Unix style: the name starts with '.'. An empty or null name is not hidden.
     */
    public static boolean isHiddenName(CharSequence fileName) {
        if (TextUtils.isEmpty(fileName))
            return false;
        return '.' == fileName.charAt(0);
    }

    /**
     * Passes Platform.isUnix() as the hiddenAreValid flag, so leading-dot names are accepted on
     * Unix-like platforms and rejected otherwise.
     */
    public static int validateFileNameDefault(CharSequence fileName) {
        final boolean isUnix = Platform.isUnix();
        return validateFileNameDetailed(fileName, isUnix, null);
    }

    public static int validateFileName(CharSequence fileName, boolean hiddenAreValid) {
        return validateFileNameDetailed(fileName, hiddenAreValid, null);
    }

    /**
     * @return 0 - valid, 1 - invalid character, 2 - too long, 3 - invalid name
     */
    public static int validateFileNameDetailed(CharSequence fileName, boolean hiddenAreValid, Counter outNameUtf8Len) {
        // Zeroed first so that an early return for an empty name still leaves a defined length.
        if (outNameUtf8Len != null)
            outNameUtf8Len.value = 0;

        if (TextUtils.isEmpty(fileName))
            return 3;

        int resultFileNameStatus = 0;
        if (!hiddenAreValid && isHiddenName(fileName)) {
            resultFileNameStatus = 3;
        }

        final int length = fileName.length();
        // With hidden names allowed, leading-dot names are still rejected when they are exactly
        // "." or "..". Example: ".." gives status 3, while "..a" passes this check.
        boolean isValidNt = hiddenAreValid;
        if (isValidNt && isHiddenName(fileName)) {
            final boolean isSingle = (length == 1);
            final boolean isDoubleDot = (length == 2) && (fileName.charAt(1) == '.');
            isValidNt = !isSingle && !isDoubleDot; // exclude "." and ".."
            if (!isValidNt)
                resultFileNameStatus = 3;
        }
        int utf8NameLen = 0;
        int prevSurrogate = 0;
        // Walks from the last character to the first. Example: for "a:b" the ':' sets status 1.
        for (int i = length; i > 0; ) {
            final char ch = fileName.charAt(--i);

            if (0 == resultFileNameStatus) {
                boolean ok = true;
                switch (ch) {
                    default:
                        break;
                    case '/':
                    case '\\':
                    case '*':
                    case '?':
                    case '"':
                    case '<':
                    case '>':
                    case '|':
                    case ':':
                        ok = false;
                        break;
                }
                if (!ok) {
                    resultFileNameStatus = 1;
                } else if ((ch < 32) || ((127 <= ch) && (ch < 160))) {// MS disallowed
                    resultFileNameStatus = 3;
                }
            }
            // the name is scanned backwards, so the low surrogate comes before its high one
            int codePoint = ch;
            // A low surrogate contributes 0 bytes (code point -1) and is remembered. The following
            // high surrogate then counts the full supplementary code point: "a" plus one emoji
            // pair gives 1 + 0 + 4 = 5 bytes.
            if (Character.isLowSurrogate(ch)) {
                prevSurrogate = ch;
                codePoint = -1;
            } else if (Character.isHighSurrogate(ch) && prevSurrogate != 0) {
                codePoint = Character.toCodePoint(ch, (char) prevSurrogate);
            }
            utf8NameLen += utf8ByteLength(codePoint);
        }

        if (outNameUtf8Len != null)
            outNameUtf8Len.value = utf8NameLen;
        if (0 != resultFileNameStatus)
            return resultFileNameStatus;
        // The limit is 255 UTF-8 bytes, not 255 characters. Example: 100 Cyrillic letters take 200
        // bytes and pass, while 86 CJK characters take 258 bytes and give status 2.
        return (utf8NameLen > 0xFF) ? 2 : 0;
    }

    /**
     * Number of bytes needed to encode the code point in (extended) UTF-8, 0 for negative values.
     */
    public static int utf8ByteLength(int ch) {
        // Uses the original up-to-6-byte encoding ranges. Example: 'é' (233) gives 2 bytes, '€'
        // (8364) gives 3, and U+1F600 gives 4. Lone surrogates fall in the 3-byte range.
        if (ch < 0) {
            return 0;
        }
        if (ch <= 127)
            return 1;
        if (ch <= 2047)
            return 2;
        if (ch <= 65535)
            return 3;
        if (ch <= 2097151)
            return 4;
        if (ch <= 67108863)
            return 5;
        return 6;
    }

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Appends "(n)" before the extension until no file with that path exists. n counts up from 1
     * and is always applied to the original name, never stacked. Example: if "/d/report.docx" and
     * "/d/report(1).docx" both exist, the result is "/d/report(2).docx". A compound extension
     * stays whole: "a.pages.zip" becomes "a(1).pages.zip".
     */
    public static File makeUniqueFile(String filePath) {
        int addIdx = 0;
        final String nameWithDot = filePath;
        String attemptStr = filePath;
        File candidate;
        while (true) {
            candidate = new File(attemptStr);
            if (!candidate.exists())
                break;
            ++addIdx;
            final String currFile = candidate.getParentFile().getPath();
            final String name = getFileName(nameWithDot);
            // getExtension lowercases the extension but keeps its length, so the extension length
            // still splits the original-case name at the right point.
            final int extLen = getExtension(name).length();
            attemptStr = new StringBuilder(currFile).append(File.separator)
                    .append(name, 0, name.length() - extLen).append('(').append(addIdx).append(')')
                    .append(name, name.length() - extLen, name.length()).toString();
        }
        return candidate;
    }

    /**
     * Looks in <external root>/Android/obb/<packageName> for a file whose name starts with
     * typePart plus "." and ends with versionCode.packageName.obb. Example: typePart "main",
     * versionCode "12", package "p.q" matches "main.12.p.q.obb". It returns null when the folder,
     * a match, or a regular file is missing.
     */
    public static File findObbFile(String packageName, String versionCode, final String typePart) {
        String mainPath = Environment.getExternalStorageDirectory().toString()
                + "/Android/obb/" + packageName;
        File child = new File(mainPath);
        File dependecyFile = null;

        if (child.exists()) {
            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(typePart + ".");
                }
            };
            File[] files = child.listFiles(filter);
            if (files != null) {
                final int sz = files.length;
                if (sz > 0) {
                    // Expects at most one file per type prefix; only the first listed match is
                    // examined.
                    UiUtils.assertTrue(sz == 1);
                    final File item = files[0].getAbsoluteFile();
                    final String name = item.getName();
                    final String end = versionCode + "." + packageName + ".obb";
                    if (name.endsWith(end) && item.isFile()) {
                        dependecyFile = item;
                    }
                }
            }
        }
        return dependecyFile;
    }

    /**
     * Adds a separator only when path lacks a trailing one, so "/a" and "/a/" both join with "b"
     * to give "/a/b".
     */
    public static String joinPath(String path, String fileName) {
        if (!path.endsWith(File.separator))
            return path + File.separator + fileName;
        else
            return path + fileName;
    }

    /**
     * The result keeps its trailing separator: "/a/b.txt" gives "/a/". A bare name with no
     * separator gives null.
     */
    public static String getParentPath(String filePath) {
        int idx = filePath.lastIndexOf(File.separator);
        if (idx == -1)
            return null;
        return filePath.substring(0, idx + 1);
    }

    /**
     * String.split drops trailing empty pieces, so "a/b/" gives "b". When nothing non-empty
     * remains, as with "/", the input is returned as is.
     */
    public static String getLastSegment(String uri) {
        String[] segments = uri.split(File.separator);
        if (segments.length > 0) {
            return segments[segments.length - 1];
        }
        return uri;
    }

    /**
     * Only one trailing slash is removed before taking the part after the last '/': "/a/b/" gives
     * "b", and "b" with no slash is returned unchanged.
     */
    public static String getFileName(String filePath) {
        if (filePath.endsWith("/"))
            filePath = filePath.substring(0, filePath.length() - 1);
        int idx = filePath.lastIndexOf('/');
        if (idx == -1) {
            return filePath;
        }
        return filePath.substring(idx + 1);
    }

    /**
     * Unlike getParentPath, the result has no trailing slash, and a name without '/' gives ""
     * instead of null.
     */
    public static String getDirPath(String filePath) {
        int idx = filePath.lastIndexOf('/');
        if (idx == -1) {
            return "";
        }
        return filePath.substring(0, idx);
    }

    /**
     * Only a '?' after the first character starts a query. A name that begins with '?' is kept
     * whole.
     */
    public static String getFileNameWithoutQuery(String filePath) {
        int idx = filePath.indexOf('?');
        if (idx > 0)
            filePath = filePath.substring(0, idx);
        return getFileName(filePath);
    }

    public static String getBaseName(String fileName) {
        return getBaseNameNoExt(fileName);
    }

    /**
     * Removes text from the last dot of the last segment, so "a.pages.zip" gives "a.pages".
     * Compound extensions are not treated specially here.
     */
    public static String getBaseNameNoExt(String filePath) {
        final String name = getFileName(filePath);
        int idx = name.lastIndexOf('.');
        if (idx == -1) {
            return name;
        }
        return name.substring(0, idx);
    }

    /*
     * Returns the lower-case extension with the dot; iWork zip packages
     * (.pages.zip, .numbers.zip, .key.zip) keep their compound extension.
     */
    @SuppressWarnings("JavaDoc")
    public static String getExtension(String filePath) {
        // A dot at index 0 or inside a directory segment does not count: ".bashrc" and "/a.b/c"
        // both give "". The compound checks compare the original text case-sensitively, so
        // "A.PAGES.ZIP" gives ".zip".
        if (TextUtils.isEmpty(filePath))
            return "";
        String extension = "";
        int i = filePath.lastIndexOf(".");
        if (i > 0 && i > filePath.lastIndexOf('/')) {
            extension = filePath.substring(i, filePath.length());
            extension = extension.toLowerCase(Locale.ENGLISH);
            if (".zip".equals(extension)) {
                if (filePath.endsWith(".pages.zip"))
                    return ".pages.zip";
                if (filePath.endsWith(".numbers.zip"))
                    return ".numbers.zip";
                if (filePath.endsWith(".key.zip"))
                    return ".key.zip";
            }
            return extension;
        }
        return "";
    }

    /** The extension with the dot, compound ones (.pages.zip ...) whole: see getExtension. */
    public static String getExtensionWithCompound(String filePath) {
        return getExtension(filePath);
    }

    /** Archives the file browser opens as folders: zip and rar (extension with or without dot). */
    public static boolean isBrowsableArchive(String ext) {
        // Case-insensitive, and accepts "zip", ".zip" or "ZIP" alike; null is not an archive.
        if (ext == null)
            return false;
        if (ext.startsWith("."))
            ext = ext.substring(1);
        ext = ext.toLowerCase(Locale.ENGLISH);
        return "zip".equals(ext) || "rar".equals(ext);
    }

    /** Folders that hold temporary copies of documents: the app's cache and files folders. */
    public static List<File> getTempDirs() {
        // Directories that are unavailable come back as null from the Context getters and are left
        // out, so the list holds between 0 and 3 entries.
        List<File> dirs = new ArrayList<>();
        Context context = AppContext.get();
        for (File dir : new File[]{context.getCacheDir(), context.getExternalCacheDir(), context.getExternalFilesDir(null)}) {
            if (dir != null)
                dirs.add(dir);
        }
        return dirs;
    }

    /**
     * Same rules as getExtension but without the dot: "Report.DOCX" gives "docx", and
     * "x.numbers.zip" gives "numbers.zip".
     */
    public static String getExtensionNoDot(String filePath) {
        String extension = "";
        int i = filePath.lastIndexOf(".");
        if (i > 0 && i > filePath.lastIndexOf('/')) {
            extension = filePath.substring(i + 1, filePath.length());
            extension = extension.toLowerCase(Locale.ENGLISH);
            if ("zip".equals(extension)) {
                if (filePath.endsWith(".pages.zip"))
                    return "pages.zip";
                if (filePath.endsWith(".numbers.zip"))
                    return "numbers.zip";
                if (filePath.endsWith(".key.zip"))
                    return "key.zip";
            }
            return extension;
        }
        return "";
    }

    /**
     * Uses binary units, and switches unit at 90% of the next one so that sizes just under 1 MB or
     * 1 GB show as 0.9 of the larger unit rather than a large count of the smaller one. Example:
     * 1000000 bytes is at least 943718.4, so it shows as 1000000 / 1048576 = 0.95, formatted "1.0"
     * plus the MB string. A negative size gives "".
     */
    public static String formatFileSize(long size) {
        if (size < 0)
            return "";
        String result = "";
        if (size < 1024) {
            // Only the bytes form ends with a trailing space; the other forms have none.
            result = size + " " + AppContext.get().getString(R.string.file_size_b) + " ";
        } else if (size < 1024 * 1024 * 0.9) {
            float kb = (float) size / 1024;
            String kbstr = AppContext.get().getString(R.string.file_size_kb);
            try {
                // Formatted in the default locale, so the decimal separator can be a comma. A
                // formatting failure leaves the result as "".
                result = String.format("%.1f %s", kb, kbstr);
            } catch (Throwable ignored) {
            }
        } else if (size < 1024 * 1024 * 1024 * 0.9) {
            float mb = (float) size / (1024 * 1024);
            String mbstr = AppContext.get().getString(R.string.file_size_mb);

            try {
                result = String.format("%.1f %s", mb, mbstr);
            } catch (Throwable ignored) {
            }
        } else {
            float gb = (float) size / (1024 * 1024 * 1024);
            String gbstr = AppContext.get().getString(R.string.file_size_gb);
            try {
                result = String.format("%.1f %s", gb, gbstr);
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * Makes a unique directory inside the application's external files directory.
     *
     * @param prefix - Prefix for the (new or existing) directory. Example: "xx" if full directory
     *               name should be "xx1" ...
     * @param marker - Marker file name; an existing directory is reused only if it has no such file
     */
    public static File createUniqueDir(String prefix, String marker) {
        // Tries prefix0, prefix1 and so on, up to prefix19. A directory is accepted when it can be
        // created, or when it already exists without the marker file. If no candidate is accepted,
        // the last one tried (prefix19) is still returned.
        int i = 0;
        File dir = null;
        File privateFilesDir = AppContext.get().getExternalFilesDir(null);
        boolean ok = false;
        do {
            try {
                dir = new File(privateFilesDir, prefix + i);
                if (dir.exists()) {
                    // reuse the existing directory only if it has no marker file
                    File markerFile = new File(dir, marker);
                    ok = !markerFile.exists();
                } else {
                    ok = dir.mkdirs();
                }
            } catch (Throwable ignored) {
            }
            ++i;
        } while (!ok && i < 20);// for safety
        return dir;
    }

    public static List<File> getAppDataDirs() {
        final List<File> results = new ArrayList<>();

        // Collects every storage root plus the download cache directory, then turns each one into
        // its app-specific files path below.
        for (String storageDir : StorageStatsProvider.getStorageDirs()) {
            results.add(new File(storageDir));
        }
        results.add(Environment.getDownloadCacheDirectory());

        String postfix = "/Android/data/" + AppContext.get().getPackageName() + "/files";
        int idx = results.size();
        // Walks backwards over all entries, replacing each root with
        // root/Android/data/<package>/files. The list always holds at least the download cache
        // entry, so idx starts at 0 or above.
        do {
            --idx;
            final File storage = results.get(idx);
            results.set(idx, new File(storage, postfix));
        } while (idx > 0);
        return results;
    }


    public static File createFileIfMissing(String path) throws IOException {
        File newFile = new File(path);
        if (!newFile.exists()) {
            newFile.createNewFile();
        }

        return newFile;
    }

    /**
     * Strips every leading and trailing slash, so "//a/b/" gives "a/b". Input made only of
     * slashes, or empty input, gives null rather than an empty sequence.
     */
    public final static CharSequence trimSlashes(CharSequence str) {
        if (str == null)
            return null;
        int s = 0;
        int e = str.length();
        while ((s < e) && (str.charAt(s) == '/'))
            ++s;
        while ((s < e) && (str.charAt(e - 1) == '/'))
            --e;
        return (s < e) ? str.subSequence(s, e) : null;
    }

    @SuppressWarnings("JavaDoc")
    public static int getDocumentTypeName(String ext) {
        if (UiUtils.failIf(ext == null))
            return R.string.unknow_type;
        ext = ext.toLowerCase(Locale.ENGLISH);

        // check ms suite
        if (ext.equals("doc"))
            return R.string.doc_document;
        if (ext.equals("dot"))
            return R.string.doc_document;
        if (ext.equals("docx"))
            return R.string.docx_document;
        if (ext.equals("dotx"))
            return R.string.docx_document;

        if (ext.equals("txt"))
            return R.string.txt_document;
        if (ext.equals("log"))
            return R.string.txt_document;
        if (ext.equals("html"))
            return R.string.html_document;
        if (ext.equals("rtf"))
            return R.string.rtf_document;

        if (ext.equals("xls"))
            return R.string.xls_document;
        if (ext.equals("xlt"))
            return R.string.xls_document;
        if (ext.equals("xlsx"))
            return R.string.xlsx_document;
        if (ext.equals("xltx"))
            return R.string.xlsx_document;
        if (ext.equals("csv"))
            return R.string.csv_document;

        if (ext.equals("ppt"))
            return R.string.ppt_document;
        if (ext.equals("pot"))
            return R.string.ppt_document;
        if (ext.equals("pps"))
            return R.string.pps_document;
        if (ext.equals("pptx"))
            return R.string.pptx_document;
        if (ext.equals("potx"))
            return R.string.pptx_document;
        if (ext.equals("ppsx"))
            return R.string.pptx_document;

        if (ext.equals("pdf"))
            return R.string.pdf_document;

        if (ext.equals("zip"))
            return R.string.zip_document;
        if (ext.equals("eml"))
            return R.string.eml_document;
        if (ext.equals("apk"))
            return R.string.apk_file;
        if (ext.equals("epub"))
            return R.string.epub_file;

        if (ext.equals("odt"))
            return R.string.odt_document;
        if (ext.equals("ott"))
            return R.string.ott_document;
        if (ext.equals("odp"))
            return R.string.odp_document;
        if (ext.equals("otp"))
            return R.string.otp_document;
        if (ext.equals("ods"))
            return R.string.ods_document;
        if (ext.equals("ots"))
            return R.string.ots_document;

        if (ext.equals("pages"))
            return R.string.apple_pages_document;
        if (ext.equals("numbers"))
            return R.string.apple_numbers_document;
        if (ext.equals("key"))
            return R.string.apple_key_document;

        final String mimeType = EmailUtils.getMimeTypeForExtension(ext);
        if (mimeType.startsWith("audio"))
            return R.string.audio_file;
        if (mimeType.startsWith("image"))
            return R.string.image_file;
        if (mimeType.startsWith("video"))
            return R.string.video_file;
        return R.string.unknow_type;
    }

    @SuppressWarnings("JavaDoc")
    public static int getFileIconRes(String ext) {
        // The explicit checks come before each Component extension set, so variants such as "docm"
        // or "pptm" get their own icon; any other extension that Word, PowerPoint or Excel handles
        // gets that family's generic icon. Unlike getDocumentTypeName, the MIME fallback matches
        // prefixes with their slash and also maps text types to the txt icon.
        if (ext == null)
            return R.drawable.ic_mime_unknown;
        ext = ext.toLowerCase(Locale.ENGLISH);
        if (ext.equals("html"))
            return R.drawable.ic_ext_html;
        if (ext.equals("xml"))
            return R.drawable.ic_ext_html;

        if (ext.equals("rtf"))
            return R.drawable.ic_ext_rtf;
        if (ext.equals("temp"))
            return R.drawable.ic_ext_temp;
        if (ext.equals("log"))
            return R.drawable.ic_ext_log;
        if (ext.equals("properties"))
            return R.drawable.ic_ext_log;
        if (ext.equals("txt"))
            return R.drawable.ic_ext_txt;

        /** ms suite */
        if (ext.equals("docx"))
            return R.drawable.ic_ext_docx;
        if (ext.equals("doc"))
            return R.drawable.ic_ext_doc;
        if (ext.equals("docm"))
            return R.drawable.ic_ext_docm;
        if (ext.equals("dot"))
            return R.drawable.ic_ext_dot;
        if (ext.equals("dotx"))
            return R.drawable.ic_ext_dotx;

        /** open office document */
        if (ext.equals("odt"))
            return R.drawable.ic_ext_odt;
        if (ext.equals("ott"))
            return R.drawable.ic_ext_ott;

        if (Component.Word.getExts().contains(ext))
            return R.drawable.ic_ext_docx;

        /** ms powerpoint */
        if (ext.equals("pptx"))
            return R.drawable.ic_ext_pptx;
        if (ext.equals("ppt"))
            return R.drawable.ic_ext_ppt;
        if (ext.equals("pptm"))
            return R.drawable.ic_ext_pptm;
        if (ext.equals("ppsm"))
            return R.drawable.ic_ext_ppsm;
        if (ext.equals("pot"))
            return R.drawable.ic_ext_pot;

        /** open office powerpoint */
        if (ext.equals("odp"))
            return R.drawable.ic_ext_odp;
        if (ext.equals("potm"))
            return R.drawable.ic_ext_potm;
        if (ext.equals("potx"))
            return R.drawable.ic_ext_potx;

        if (Component.PowerPoint.getExts().contains(ext))
            return R.drawable.ic_ext_pptx;

        /** ms excel */
        if (ext.equals("xlsx"))
            return R.drawable.ic_ext_xlsx;
        if (ext.equals("xls"))
            return R.drawable.ic_ext_xls;
        if (ext.equals("xlsm"))
            return R.drawable.ic_ext_xlsm;
        if (ext.equals("csv"))
            return R.drawable.ic_ext_csv;


        /** ms excel templates */
        if (ext.equals("xltx"))
            return R.drawable.ic_ext_xltx;
        if (ext.equals("xlt"))
            return R.drawable.ic_ext_xlt;
        if (ext.equals("xltm"))
            return R.drawable.ic_ext_xltm;


        if (Component.Excel.getExts().contains(ext))
            return R.drawable.ic_ext_xlsx;

        /** pdf */
        if (Component.Pdf.getExts().contains(ext))
            return R.drawable.ic_ext_pdf;

        /** message viewer */
        if (Component.MessageViewer.getExts().contains(ext))
            return R.drawable.ic_ext_eml;

        if (ext.equals("zip") ||
                ext.equals("rar") ||
                ext.equals("gz") ||
                ext.equals("bz2") ||
                ext.equals("tar") ||
                ext.equals("7z"))
            return R.drawable.ic_mime_archive;

        if (ext.equals("apk"))
            return R.drawable.ic_ext_apk;
        if (ext.equals("epub"))
            return R.drawable.ic_ext_epub;

        /** various ebook types */
        if (ext.equals("fb2") ||
                ext.equals("djv") ||
                ext.equals("djvu") ||
                ext.equals("mobi") ||
                ext.equals("azw") ||
                ext.equals("azw3") ||
                ext.equals("cbc") ||
                ext.equals("cbr") ||
                ext.equals("cbz") ||
                ext.equals("chm") ||
                ext.equals("lit") ||
                ext.equals("tcr") ||
                ext.equals("ai") ||
                ext.equals("pub"))
            return R.drawable.ic_mime_ebook;

        /** apple */
        if (ext.equals("pages") || ext.equals("pages.zip"))
            return R.drawable.ic_ext_pages;
        if (ext.equals("numbers") || ext.equals("numbers.zip"))
            return R.drawable.ic_ext_numbers;
        if (ext.equals("key") || ext.equals("key.zip"))
            return R.drawable.ic_ext_key;

        /** multimedia */
        final String mimeType = EmailUtils.getMimeTypeForExtension(ext);
        if (mimeType.startsWith("audio/"))
            return R.drawable.ic_mime_audio;
        if (mimeType.startsWith("image/"))
            return R.drawable.ic_mime_image;
        if (mimeType.startsWith("video/"))
            return R.drawable.ic_mime_video;
        if (mimeType.startsWith("text/"))
            return R.drawable.ic_ext_txt;
        return R.drawable.ic_mime_unknown;
    }

    @SuppressWarnings("JavaDoc")
    public static boolean isSymbolicLink(File file) throws IOException {
        // Only the parent is canonicalized first, so links higher up the path are resolved and do
        // not count. The file is then a link exactly when resolving its own last component changes
        // the path.
        if (file.getParent() != null) {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            file = new File(canonicalDir, file.getName());
        }
        return !(file.getCanonicalFile()).equals(file.getAbsoluteFile());
    }

    @SuppressWarnings("JavaDoc")
    public static String readFirstLine(String filePath) {
        File configFile = null;
        String configurationString = null;

        if (filePath == null)
            return null;

        ArrayList<String> storageDirs = StorageStatsProvider.getStorageDirs();

        for (int i = 0; i < storageDirs.size(); i++) {
            String path = storageDirs.get(i);
            if (path != null) {
                configFile = new File(path + filePath);

                if (configFile.exists()) {
                    BufferedReader bufferedReader = null;
                    try {
                        bufferedReader = new BufferedReader(new FileReader(configFile));
                        configurationString = bufferedReader.readLine();
                        return configurationString;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return configurationString;
    }

    /**
     * Reads the first existing file under any storage root as a Properties file and returns the
     * property's value. That file's answer is final even when the key is missing (null). A load
     * failure is printed and the search continues with the next root.
     */
    public static String readPropertyFromFiles(String filePath, final String property) {
        File configFile = null;
        String propertyValue = null;

        if (filePath == null)
            return null;
        if (property == null)
            return null;

        ArrayList<String> storageDirs = StorageStatsProvider.getStorageDirs();

        for (int i = 0; i < storageDirs.size(); i++) {
            String path = storageDirs.get(i);
            if (path != null) {
                configFile = new File(path + filePath);

                if (configFile.exists()) {
                    InputStream in = null;
                    try {
                        in = new FileInputStream(configFile);

                        Properties properties = new Properties();
                        properties.load(in);
                        propertyValue = properties.getProperty(property);

                        return propertyValue;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            in.close();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return propertyValue;
    }

    @SuppressWarnings("JavaDoc")
    public static boolean hasFilesRecursive(File dir) {
        if ((dir == null) || !dir.isDirectory())
            return false;
        final File[] files = dir.listFiles();
        if ((files == null) || (files.length == 0))
            return false;
        for (File child : files) {
            if (!child.isDirectory())
                return true;
            if (hasFilesRecursive(child))
                return true;
        }
        return false;
    }

    @SuppressWarnings("JavaDoc")
    public static String writeTempFile(TempFileFactory fileFactory, String name, byte[] data) {
        FileOutputStream fos = null;
        String res = null;
        try {
            final File file = fileFactory.createTempFile(name);
            res = file.getPath();
            fos = new FileOutputStream(res);
            fos.write(data);
        } catch (IOException e) {
            return null;
        } finally {
            StreamUtils2.closeQuietly(fos);
        }
        return res;
    }

    /**
     * A ByteArrayOutputStream that can be read back without copying its internal buffer.
     */
    public static final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
        public ExposedByteArrayOutputStream() {
            // 72 is only the starting capacity; the buffer grows as usual when more is written.
            super(72);
        }

        @SuppressWarnings("JavaDoc")
        public final InputStream toInputStream() {
            // The input stream reads the live buffer up to the current count. Bytes written later
            // are not visible to it, and a later buffer growth leaves it on the old array.
            return new ByteArrayInputStream(buf, 0, count);
        }
    }

    @SuppressWarnings("JavaDoc")
    public static File makeUniqueNamedFile(final File dir, final String name, final String ext) {
        if (dir == null || !dir.isDirectory() || name == null || ext == null)
            return null;
        File file;
        int nameCount = 0;
        do {
            String filename = ((nameCount != 0) ? String.format("%s (%d)" + ext, name, nameCount)
                    : name + ext);
            file = new File(dir, filename);
            nameCount++;
        } while (file.exists());
        return file;
    }

    @SuppressWarnings("JavaDoc")
    public static int getThumbnailRes(String ext) {
        return getThumbnailResFor(ext, true);
    }

    /**
     * An empty or null extension counts as "doc". Matching is case-sensitive, so callers should
     * pass lower-case extensions without the dot. Anything unmatched goes to getFileIconRes when
     * checkUnknownFormat is true, and otherwise gives 0.
     */
    public static int getThumbnailResFor(String ext, boolean checkUnknownFormat) {
        if (TextUtils.isEmpty(ext))
            ext = "doc";
        if (ext.equals("doc") ||
                ext.equals("dot") ||
                ext.equals("docx") ||
                ext.equals("docm") ||
                ext.equals("dotx") ||
                ext.equals("pages"))
            return R.drawable.doc_default_thumbnail;

        if (ext.equals("xls") ||
                ext.equals("xlsx") ||
                ext.equals("xlsm") ||
                ext.equals("xlt") ||
                ext.equals("xltx") ||
                ext.equals("ods") ||
                ext.equals("ots") ||
                ext.equals("csv") ||
                ext.equals("numbers"))
            return R.drawable.xls_default_thumbnail;

        if (ext.equals("ppt") ||
                ext.equals("pptx") ||
                ext.equals("pptm") ||
                ext.equals("pps") ||
                ext.equals("ppsx") ||
                ext.equals("ppsm") ||

                ext.equals("odp") ||
                ext.equals("otp") ||
                ext.equals("pot") ||
                ext.equals("potx") ||

                ext.equals("key"))
            return R.drawable.ppt_default_thumbnail;

        if (ext.equals("pdf"))
            return R.drawable.pdf_default_thumbnail;
        if (ext.equals("eml"))
            return R.drawable.eml_default_thumbnail;
        if (ext.equals("zip"))
            return R.drawable.zip_thumb_icon;
        if (checkUnknownFormat) {
            return getFileIconRes(ext);
        }
        return 0;
    }

    @SuppressWarnings("JavaDoc")
    public static boolean isIWorkExtension(String ext) {
        // Exact, case-sensitive match on extensions without the dot, in the form getExtensionNoDot
        // returns.
        return !TextUtils.isEmpty(ext) &&
                ("pages".equals(ext) || "pages.zip".equals(ext) ||
                        "numbers".equals(ext) || "numbers.zip".equals(ext) ||
                        "key".equals(ext));
    }

    @SuppressWarnings("JavaDoc")
    public static String replaceExtension(final String path, final String newExt) {
        if (TextUtils.isEmpty(path))
            return "";
        if (TextUtils.isEmpty(newExt))
            return path;
        final String prevExt = getExtensionNoDot(path);
        if (TextUtils.isEmpty(prevExt))
            return path;
        // replace only the last occurrence, which is the extension itself
        final int extIdx = path.toLowerCase(Locale.ENGLISH).lastIndexOf(prevExt);
        if (extIdx < 0)
            return path;
        String resultPath = path.substring(0, extIdx) + newExt + path.substring(extIdx + prevExt.length());
        return resultPath;
    }

    @SuppressWarnings("JavaDoc")
    public synchronized static ObjectMapper getMapper() {
        if (mapper != null)
            return mapper;
        ObjectMapper newMapper = new ObjectMapper();
        mapper = newMapper;
        return mapper;
    }

    /**
     * A separate mapper for human-readable JSON: it indents its output and ignores unknown
     * properties when reading, so extra fields in input do not fail parsing.
     */
    public synchronized static ObjectMapper getPrettyMapper() {
        if (prettyMapper != null)
            return prettyMapper;
        ObjectMapper newMapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.INDENT_OUTPUT, true);
        prettyMapper = newMapper;
        return prettyMapper;
    }

    /**
     * Flattens the tree: every file is stored under its bare name, with no folder entries. Names
     * must therefore be unique across the whole tree, because ZipOutputStream rejects a duplicate
     * entry name; such a file is reported and left out. Each file's failure is reported on its
     * own, and the remaining files are still added.
     */
    private static void addToZip(ZipOutputStream zipStream, File file) {
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            for (File f : files)
                addToZip(zipStream, f);
        } else {
            try {
                //noinspection resource
                FileInputStream fis = new FileInputStream(file);
                Throwable t = null;
                try {
                    byte[] buffer = new byte[1024];

                    //noinspection resource
                    zipStream.putNextEntry(new ZipEntry(file.getName()));

                    int length;

                    // Copies through a 1 KB buffer until read returns -1; a read of 0 bytes would
                    // also end the loop.
                    while ((length = fis.read(buffer)) > 0) {
                        zipStream.write(buffer, 0, length);
                    }
                } catch (Throwable t1) {
                    t = t1;
                    throw t1;
                } finally {
                    if (t != null) {
                        try {
                            fis.close();
                        } catch (Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    } else {
                        // Mirrors try-with-resources: a close failure after an earlier error is
                        // added as suppressed to that error.
                        fis.close();
                    }
                }
            } catch (Throwable e) {
                UiUtils.reportError(e);
            }
        }
    }

    /**
     * Writes srcFile, or every file under it, into a new zip at destFile. Nothing is thrown to the
     * caller; any failure goes to UiUtils.reportError.
     */
    public static void zipFile(File srcFile, File destFile) {
        Throwable t = null;
        try {
            //noinspection resource
            FileOutputStream fileOutputStream = new FileOutputStream(destFile);
            Throwable t2 = null;
            try {
                ZipOutputStream zipStream = new ZipOutputStream(fileOutputStream);
                Throwable t3 = null;
                // The zip stream must be closed before the file stream, because closing it writes
                // the zip's central directory; the nested finally blocks ensure that order.
                try {
                    addToZip(zipStream, srcFile);
                } catch (Throwable t4) {
                    t3 = t4;
                    throw t4;
                } finally {
                    if (t3 != null) {
                        try {
                            zipStream.close();
                        } catch (Throwable t5) {
                            t3.addSuppressed(t5);
                        }
                    } else {
                        zipStream.close();
                    }
                }
            } catch (Throwable t6) {
                t2 = t6;
                throw t6;
            } finally {
                if (t2 != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Throwable t7) {
                        t2.addSuppressed(t7);
                    }
                } else {
                    fileOutputStream.close();
                }
            }
        } catch (Throwable t8) {
            t = t8;
            UiUtils.reportError(t);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package com.dalnevia.office.excel.drawing;

import android.graphics.Rect;

import org.apache.poi.hssf.usermodel.ax;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pictures of a workbook. Each is kept in a file among the workbook's temporary files and known
 * by its key (name, type, file). A picture being inserted waits under an index until its shape takes
 * the key; the count of inserted pictures makes the names of new ones unique.
 */
public class ImageStore {

    /** A picture: its name, its MIME type and the file that holds its data. */
    public static final class ImageKey {
        private final String name;
        private final String mime;
        private final File file;
        private final Rect anchor;

        ImageKey(String name, String mime, File file, Rect anchor) {
            this.name = name;
            this.mime = mime;
            this.file = file;
            this.anchor = anchor;
        }

        public String getName() {
            return name;
        }

        /** The name of the picture's file. */
        public String getFileName() {
            return file.getName();
        }

        public String getFilePath() {
            return file.getAbsolutePath();
        }

        public String getMime() {
            return mime;
        }

        /** The rectangle the picture was added with. */
        public Rect getAnchor() {
            return anchor;
        }
    }

    private final ax workbook;
    private final Map<Integer, ImageKey> pending = new HashMap<>();
    private final List<ImageKey> keys = new ArrayList<>();
    private int nextIndex;
    private int imageCount;

    public ImageStore(ax workbook) {
        this.workbook = workbook;
    }

    /** The number of pictures inserted. */
    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int count) {
        imageCount = Math.max(0, count);
    }

    /** Whether a picture of the name is in the workbook. */
    public boolean hasImageNamed(String name) {
        return findKey(name) != null;
    }

    private ImageKey findKey(String name) {
        for (ImageKey key : keys) {
            if (key.name != null && key.name.equals(name))
                return key;
        }
        return null;
    }

    /**
     * Copies the picture's data into a file of the workbook and keeps it under the index answered
     * (-1 when it can't be kept).
     */
    public int addImage(InputStream data, String name, String mime, Rect anchor) throws IOException {
        int index = nextIndex++;
        File file = workbook.e("image" + System.identityHashCode(this) + "_" + index + extension(mime));
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = data.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
        if (file.length() == 0) {
            file.delete();
            return -1;
        }
        ImageKey key = new ImageKey(name, mime, file, anchor == null ? null : new Rect(anchor));
        pending.put(index, key);
        keys.add(key);
        imageCount++;
        return index;
    }

    private static String extension(String mime) {
        if (mime == null)
            return "";
        int slash = mime.lastIndexOf('/');
        return slash >= 0 ? "." + mime.substring(slash + 1).replace("jpeg", "jpg") : "";
    }

    /** The key of the picture waiting under the index, or null. */
    public ImageKey getImage(int index) {
        return pending.get(index);
    }

    /** The picture no longer waits under the index (its shape holds the key; the file stays). */
    public void removeImage(int index) {
        pending.remove(index);
    }

    public File getFile(ImageKey key) {
        return key == null ? null : key.file;
    }

    /** The file of the picture of the name, or null. */
    public File getImageFile(String name) {
        return getFile(findKey(name));
    }

    public RandomAccessFile openFile(ImageKey key) throws IOException {
        return new RandomAccessFile(key.file, "r");
    }
}

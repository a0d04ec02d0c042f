package com.dalnevia.office.excel.drawing;

import android.graphics.Rect;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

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

    private final HSSFWorkbook workbook;
    private final Map<Integer, ImageKey> pending = new HashMap<>();
    private final List<ImageKey> keys = new ArrayList<>();
    private int nextIndex;
    private int imageCount;
    /** The pictures of the drawing group's blip store, by their 1-based place in it (read and written). */
    private final List<ImageKey> blips = new ArrayList<>();

    public ImageStore(HSSFWorkbook workbook) {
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

    /** The picture of the drawing group's blip store at the 1-based index, or null. */
    public ImageKey getBlip(int index) {
        return index >= 1 && index <= blips.size() ? blips.get(index - 1) : null;
    }

    /** The blip store's pictures, in order (null where the store keeps a picture that isn't read). */
    public void setBlips(List<ImageKey> list) {
        blips.clear();
        blips.addAll(list);
    }

    /** The 1-based place of the picture in the blip store, or -1. */
    public int blipIndex(ImageKey key) {
        int at = key == null ? -1 : blips.indexOf(key);
        return at < 0 ? -1 : at + 1;
    }

    /**
     * Reads the pictures of an xls drawing group (its blip store) into the workbook: PNG, JPEG and DIB
     * (kept as BMP) pictures; others keep their place with no picture.
     */
    public void readBlips(byte[] group) {
        List<ImageKey> list = new ArrayList<>();
        int pos = 0;
        while (pos + 8 <= group.length) {
            int verInst = (group[pos] & 0xFF) | (group[pos + 1] & 0xFF) << 8;
            int type = (group[pos + 2] & 0xFF) | (group[pos + 3] & 0xFF) << 8;
            int length = java.nio.ByteBuffer.wrap(group, pos + 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            pos += 8;
            if ((verInst & 0xF) == 0xF)
                continue;
            if (length < 0 || pos + length > group.length)
                break;
            if (type == 0xF007)
                list.add(readBlip(group, pos, length, list.size() + 1));
            pos += length;
        }
        setBlips(list);
    }

    private ImageKey readBlip(byte[] data, int pos, int length, int number) {
        int nameLength = data[pos + 33] & 0xFF;
        int blip = pos + 36 + nameLength;
        if (length < 36 + nameLength + 8 || blip + 8 > pos + length)
            return null;
        int instance = ((data[blip] & 0xFF) | (data[blip + 1] & 0xFF) << 8) >> 4;
        int type = (data[blip + 2] & 0xFF) | (data[blip + 3] & 0xFF) << 8;
        int size = java.nio.ByteBuffer.wrap(data, blip + 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
        String mime;
        int skip;
        byte[] head = new byte[0];
        switch (type) {
            case 0xF01D:
            case 0xF02A:
                mime = "image/jpeg";
                skip = instance == 0x46B || instance == 0x6E3 ? 33 : 17;
                break;
            case 0xF01E:
                mime = "image/png";
                skip = instance == 0x6E1 ? 33 : 17;
                break;
            case 0xF01F:
                mime = "image/bmp";
                skip = instance == 0x7A9 ? 33 : 17;
                head = new byte[14];
                break;
            default:
                return null;
        }
        int start = blip + 8 + skip;
        int end = Math.min(blip + 8 + size, data.length);
        if (start >= end)
            return null;
        if (head.length > 0) {
            // a DIB becomes a BMP file: its file header in front
            int total = head.length + end - start;
            int headerSize = java.nio.ByteBuffer.wrap(data, start, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
            int bits = (data[start + 14] & 0xFF) | (data[start + 15] & 0xFF) << 8;
            int colors = headerSize >= 36 ? java.nio.ByteBuffer.wrap(data, start + 32, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt() : 0;
            if (colors == 0 && bits <= 8)
                colors = 1 << bits;
            java.nio.ByteBuffer.wrap(head).order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 'B').put((byte) 'M').putInt(total).putInt(0)
                    .putInt(14 + headerSize + 4 * colors);
        }
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            bytes.write(head);
            bytes.write(data, start, end - start);
            int index = addImage(new java.io.ByteArrayInputStream(bytes.toByteArray()), "image" + number + extension(mime), mime, null);
            ImageKey key = getImage(index);
            removeImage(index);
            return key;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}

package org.apache.poi.hslf.a;

import com.dalnevia.office.crypto.CryptoContext;
import com.dalnevia.office.crypto.DecryptionStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.InflaterInputStream;

import org.apache.poi.hslf.usermodel.PictureData;
import org.apache.poi.util.LittleEndian;

/**
 * A picture of a binary presentation's pictures stream: its record at an offset (a) of the
 * stream, read when needed (and decrypted), or the picture it was written from; d_3 is how many
 * shapes refer to it.
 */
public class StreamPictureData extends PictureData {
    /** The offset of the picture's record in the pictures stream. */
    public int a;
    /** The reference count of the picture store's entry. */
    public int d_3;
    private final int recordType;
    private final byte[] stream;
    private final int size;
    private final CryptoContext crypto;
    private final PictureData source;

    private StreamPictureData(int recordType, byte[] stream, int offset, int size, CryptoContext crypto, PictureData source) {
        this.recordType = recordType;
        this.stream = stream;
        this.a = offset;
        this.size = size;
        this.crypto = crypto;
        this.source = source;
    }

    /**
     * The picture of a record type (0xF01A EMF .. 0xF01F DIB) at an offset of the stream, or
     * null for a type that is no picture; source is the picture's data when it was written from
     * one.
     */
    public static StreamPictureData a(int recordType, byte[] stream, int offset, int size, CryptoContext crypto, PictureData source) {
        int type = recordType - 0xF018;
        if (type < 2 || type > 7) return null;
        return new StreamPictureData(recordType, stream, offset, size, crypto, source);
    }

    @Override
    public short a() {
        return (short) (recordType - 0xF018);
    }

    /** The record's body as stored: its digest, header and image. */
    @Override
    protected byte[] body() throws IOException {
        if (source != null) {
            return source instanceof StreamPictureData ? ((StreamPictureData) source).body() : super.body();
        }
        byte[] record = record();
        byte[] body = new byte[size];
        System.arraycopy(record, 8, body, 0, size);
        return body;
    }

    /** The picture's record from the stream, decrypted. */
    private byte[] record() throws IOException {
        if (stream == null || a + 8 + size > stream.length) throw new IOException("picture outside the pictures stream");
        byte[] record = new byte[8 + size];
        System.arraycopy(stream, a, record, 0, record.length);
        if (crypto != null) {
            DecryptionStream d = new DecryptionStream(crypto);
            d.seek(0);
            d.decrypt(record);
        }
        return record;
    }

    @Override
    public byte[] i() {
        try {
            byte[] uid = new byte[16];
            System.arraycopy(body(), 0, uid, 0, 16);
            return uid;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public byte[] getData() throws IOException {
        if (source != null && !(source instanceof StreamPictureData)) return source.getData();
        byte[] body = body();
        int instance = instanceOf();
        int uids = (instance & 1) != 0 ? 32 : 16;
        int type = a();
        if (type >= 2 && type <= 4) {
            int start = uids + 34;
            boolean compressed = body.length > uids + 32 && body[uids + 32] == 0;
            InputStream in = new ByteArrayInputStream(body, start, body.length - start);
            if (compressed) in = new InflaterInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } finally {
                in.close();
            }
            return out.toByteArray();
        }
        int start = uids + 1;
        byte[] image = new byte[Math.max(0, body.length - start)];
        System.arraycopy(body, start, image, 0, image.length);
        if (type == 7) {
            byte[] bmp = new byte[14 + image.length];
            bmp[0] = 'B';
            bmp[1] = 'M';
            LittleEndian.c(bmp, 2, bmp.length);
            int headerSize = image.length >= 4 ? LittleEndian.c(image, 0) : 40;
            int bits = image.length >= 16 ? LittleEndian.b(image, 14) : 24;
            int colors = image.length >= 36 ? LittleEndian.c(image, 32) : 0;
            if (colors == 0 && bits <= 8) colors = 1 << bits;
            LittleEndian.c(bmp, 10, 14 + headerSize + 4 * colors);
            System.arraycopy(image, 0, bmp, 14, image.length);
            return bmp;
        }
        return image;
    }

    private int instanceOf() {
        if (source instanceof StreamPictureData) return ((StreamPictureData) source).instanceOf();
        try {
            if (source == null) return LittleEndian.b(record(), 0) >>> 4;
        } catch (IOException e) {
            // the picture's own type decides
        }
        return instance(a());
    }

    static int instance(int type) {
        switch (type) {
            case 2: return 0x3D4;
            case 3: return 0x216;
            case 4: return 0x542;
            case 5: return 0x46A;
            case 6: return 0x6E0;
            default: return 0x7A8;
        }
    }
}

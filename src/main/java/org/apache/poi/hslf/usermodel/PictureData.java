package org.apache.poi.hslf.usermodel;

import com.dalnevia.office.crypto.EncryptingOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DeflaterOutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The data of a picture: its type as the picture store names it (2 EMF, 3 WMF, 4 PICT, 5 JPEG,
 * 6 PNG, 7 DIB) and its bytes as the picture file holds them. Written into a binary presentation's
 * pictures stream as a picture record: its digest, then the image (metafiles compressed).
 */
public abstract class PictureData {
    /** The picture type. */
    public abstract short a();

    /** The bytes of the picture file. */
    public abstract byte[] getData() throws IOException;

    /** The bytes of the picture file as a stream. */
    public java.io.InputStream j() throws IOException {
        return new java.io.ByteArrayInputStream(getData());
    }

    /** The size of the stored picture record's body in bytes. */
    public int e() {
        try {
            return body().length;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The MD5 digest of the picture's bytes, which the picture store keys it by. */
    public byte[] i() {
        try {
            return MessageDigest.getInstance("MD5").digest(getData());
        } catch (NoSuchAlgorithmException e) {
            return new byte[16];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The record instance of a picture type with one digest. */
    static int instance(int type) {
        switch (type) {
            case 2: return 0x3D4;
            case 3: return 0x216;
            case 4: return 0x542;
            case 5: return 0x46A;
            case 6: return 0x6E0;
            case 7: return 0x7A8;
            default: return 0x6E0;
        }
    }

    /** The body of the picture's record. */
    protected byte[] body() throws IOException {
        byte[] data = getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(i());
        int type = a();
        if (type >= 2 && type <= 4) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(z);
            deflater.write(data);
            deflater.close();
            byte[] header = new byte[34];
            LittleEndian.c(header, 0, data.length);
            LittleEndian.c(header, 20, 0);
            LittleEndian.c(header, 28, z.size());
            header[32] = 0;
            header[33] = (byte) 0xFE;
            out.write(header);
            z.writeTo(out);
        } else {
            out.write(0xFF);
            out.write(data);
        }
        return out.toByteArray();
    }

    /** Writes the picture's record and answers the bytes written. */
    public int b(OutputStream out) throws IOException {
        if (out instanceof EncryptingOutputStream) ((EncryptingOutputStream) out).restart();
        byte[] body = body();
        byte[] header = new byte[8];
        LittleEndian.b(header, 0, instance(a()) << 4);
        LittleEndian.b(header, 2, 0xF018 + a());
        LittleEndian.c(header, 4, body.length);
        out.write(header);
        out.write(body);
        return 8 + body.length;
    }
}

/*
 * Tells a presentation file's format from a signature in its first eight bytes, then from its
 * structure. A compound-file signature leads to a look at named streams in the root directory, a
 * zip signature leads to a look at package entries, and anything else is UNKNOWN. Each check opens
 * and closes its own handle on the path. IO errors propagate to the caller, except that a compound
 * file the POIFS reader rejects gives UNKNOWN.
 */
package com.dalnevia.office.powerpoint.formats;

import com.fenlerel.util.StreamUtils2;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tells a presentation file's format by its content: a compound file (.ppt, or an encrypted
 * .pptx in its EncryptedPackage stream) or a zip package (.pptx, or .odp by its mimetype).
 */
public final class Recognizer {
    public enum Format {
        PPT, PASSWORD_PROTECTED_PPT, PPTX, PASSWORD_PROTECTED_PPTX, ODP, UNKNOWN
    }

    private static final byte[] COMPOUND_FILE = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};
    private static final byte[] ZIP = {'P', 'K', 3, 4};

    private Recognizer() {
    }

    public static Format recognize(String path) throws IOException {
        byte[] head = new byte[8];
        InputStream in = new FileInputStream(path);
        int read;
        try {
            // An empty file gives -1, which fails both count checks below and yields UNKNOWN.
            read = in.read(head);
        } finally {
            in.close();
        }
        if (read == 8 && startsWith(head, COMPOUND_FILE))
            return recognizeCompoundFile(path);
        if (read >= 4 && startsWith(head, ZIP))
            return recognizePackage(path);
        return Format.UNKNOWN;
    }

    /**
     * Compares only prefix.length bytes; the read-count checks before each call keep that within
     * what was read.
     */
    private static boolean startsWith(byte[] data, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++)
            if (data[i] != prefix[i])
                return false;
        return true;
    }

    private static Format recognizeCompoundFile(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            DirectoryNode root = new POIFSFileSystem(file).a();
            // Tested first: a file with this stream but no PowerPoint Document stream would
            // otherwise be reported as UNKNOWN by the next test.
            if (root.b("EncryptedPackage") != null)
                return Format.PASSWORD_PROTECTED_PPTX;
            if (root.b("PowerPoint Document") == null)
                return Format.UNKNOWN;
            // With no Current User stream, the file is taken as a plain .ppt without reading any
            // encryption flag.
            if (root.b("Current User") == null)
                return Format.PPT;
            DocumentInputStream currentUser = root.a("Current User");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            StreamUtils2.copy(currentUser, data);
            // The flag of the parsed Current User record chooses between protected and plain .ppt.
            return new org.apache.poi.hslf.record.CurrentUserAtom(data.toByteArray()).l ? Format.PASSWORD_PROTECTED_PPT : Format.PPT;
        } catch (POIFSException e) {
            return Format.UNKNOWN;
        } finally {
            file.close();
        }
    }

    private static Format recognizePackage(String path) throws IOException {
        ZipFile zip = new ZipFile(path);
        try {
            if (zip.getEntry("ppt/presentation.xml") != null)
                return Format.PPTX;
            ZipEntry mimetype = zip.getEntry("mimetype");
            if (mimetype != null) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                StreamUtils2.copy(zip.getInputStream(mimetype), data);
                // The entry is decoded as ASCII and trimmed, so whitespace around the mimetype
                // text does not stop the match.
                if (new String(data.toByteArray(), Charset.forName("US-ASCII")).trim().startsWith("application/vnd.oasis.opendocument.presentation"))
                    return Format.ODP;
            }
            return Format.UNKNOWN;
        } finally {
            zip.close();
        }
    }
}

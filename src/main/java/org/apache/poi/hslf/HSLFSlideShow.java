package org.apache.poi.hslf;

import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.crypto.CryptoContext;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.powerpoint.DocumentSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hslf.exceptions.CorruptPowerPointFileException;
import org.apache.poi.hslf.exceptions.HSLFException;
import org.apache.poi.hslf.record.CryptSession10Container;
import org.apache.poi.hslf.record.ExOleObjStg;
import org.apache.poi.hslf.record.PersistPtrHolder;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.UserEditAtom;
import org.apache.poi.hslf.record.PositionDependentRecord;
import org.apache.poi.hslf.usermodel.ObjectData;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.util.LittleEndian;

/**
 * A binary presentation as its streams hold it: the records of the "PowerPoint Document" stream
 * that its edits' persist directories reach (decrypted with the password when the file is
 * encrypted), the Current User atom, the Pictures stream and the summary information. Writes the
 * records back with their offsets updated, encrypted when an encryption is set (j).
 */
public class HSLFSlideShow {
    /** The blank presentation a new one starts from and a save writes into. */
    public static final String TEMPLATE = "templates/blank.ppt";
    /** The records, in stream order. */
    public Record[] i;
    /** The Current User atom. */
    public org.apache.poi.hslf.record.CurrentUserAtom g = new org.apache.poi.hslf.record.CurrentUserAtom();
    /** The encryption to write with, or null. */
    public DocumentEncryption j;
    private byte[] pictures;
    private CryptoContext crypto;
    private PropertySet summary;
    private byte[] documentSummary;
    private final Map<Record, Integer> readOffsets = new IdentityHashMap<Record, Integer>();

    /** Reads a presentation file; password decrypts an encrypted one. */
    public HSLFSlideShow(RandomAccessFile file, String password) throws IOException, POIFSException {
        DirectoryNode root = new org.apache.poi.poifs.filesystem.POIFSFileSystem(file).a();
        byte[] document = readAll(root.a("PowerPoint Document"));
        try {
            g = new org.apache.poi.hslf.record.CurrentUserAtom(readAll(root.a("Current User")));
        } catch (POIFSFileNotFoundException e) {
            g = new org.apache.poi.hslf.record.CurrentUserAtom();
        }
        try {
            pictures = readAll(root.a("Pictures"));
        } catch (POIFSFileNotFoundException e) {
            pictures = null;
        }
        try {
            summary = new PropertySet(readAll(root.a("\u0005SummaryInformation")));
        } catch (POIFSFileNotFoundException | IOException e) {
            summary = null;
        }
        try {
            documentSummary = readAll(root.a("\u0005DocumentSummaryInformation"));
        } catch (POIFSFileNotFoundException e) {
            documentSummary = null;
        }
        read(document, password);
    }

    /** The blank presentation of the module's assets. */
    public static HSLFSlideShow a(DocumentSource source, TempFileFactory tempFiles) throws IOException, POIFSException {
        File copy = tempFiles != null ? tempFiles.createTempFile("template") : File.createTempFile("template", ".ppt");
        try (InputStream in = source.getAsset(TEMPLATE); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) throw new IOException("no " + TEMPLATE);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        try (RandomAccessFile file = new RandomAccessFile(copy, "r")) {
            return new HSLFSlideShow(file, null);
        } finally {
            copy.delete();
        }
    }

    private static byte[] readAll(DocumentInputStream stream) throws IOException {
        byte[] data = new byte[stream.size()];
        int read = 0;
        while (read < data.length) {
            int n = stream.read(data, read, data.length - read);
            if (n <= 0) break;
            read += n;
        }
        return data;
    }

    /** Reads the records the edits reach, from the current edit back to the first. */
    private void read(byte[] stream, String password) {
        TreeMap<Integer, Integer> persistAt = new TreeMap<Integer, Integer>();
        List<Integer> plain = new ArrayList<Integer>();
        int edit = (int) g.h;
        int encryptionId = -1;
        List<Integer> seen = new ArrayList<Integer>();
        while (edit > 0 && edit < stream.length && !seen.contains(edit)) {
            seen.add(edit);
            Record r = plainRecord(stream, edit);
            if (!(r instanceof UserEditAtom)) break;
            UserEditAtom atom = (UserEditAtom) r;
            plain.add(edit);
            if (encryptionId < 0 && atom.encryptSessionPersistIdRef >= 0) encryptionId = atom.encryptSessionPersistIdRef;
            int directory = atom.persistPointersOffset;
            Record holder = plainRecord(stream, directory);
            if (holder instanceof PersistPtrHolder) {
                plain.add(directory);
                for (Map.Entry<Integer, Integer> e : ((PersistPtrHolder) holder)._slideLocations.entrySet()) {
                    if (!persistAt.containsKey(e.getValue())) persistAt.put(e.getValue(), e.getKey());
                }
            }
            edit = atom.lastUserEditAtomOffset;
        }
        if (plain.isEmpty()) throw new CorruptPowerPointFileException("The current user points at no edit of the document");
        int encryptionOffset = -1;
        if (encryptionId >= 0) {
            for (Map.Entry<Integer, Integer> e : persistAt.entrySet()) {
                if (e.getValue() == encryptionId) encryptionOffset = e.getKey();
            }
            Record session = encryptionOffset < 0 ? null : plainRecord(stream, encryptionOffset);
            if (!(session instanceof CryptSession10Container)) {
                throw new CorruptPowerPointFileException("The document's encryption record is missing");
            }
            crypto = password == null ? null : ((CryptSession10Container) session).a(password);
            if (crypto == null) throw new HSLFException("wrong password", new PasswordInvalidException());
        }
        TreeMap<Integer, Record> records = new TreeMap<Integer, Record>();
        for (int offset : plain) records.put(offset, plainRecord(stream, offset));
        for (Map.Entry<Integer, Integer> e : persistAt.entrySet()) {
            int offset = e.getKey();
            if (records.containsKey(offset) || offset < 0 || offset + 8 > stream.length) continue;
            Record r = offset == encryptionOffset || crypto == null ? plainRecord(stream, offset)
                    : decryptedRecord(stream, offset, e.getValue());
            if (r instanceof ExOleObjStg) ((ExOleObjStg) r)._persistId = e.getValue();
            records.put(offset, r);
        }
        for (Map.Entry<Integer, Record> e : records.entrySet()) {
            readOffsets.put(e.getValue(), e.getKey());
            if (e.getValue() instanceof PositionDependentRecord) ((PositionDependentRecord) e.getValue()).setLastOnDiskOffset(e.getKey());
        }
        i = records.values().toArray(new Record[records.size()]);
    }

    private static Record plainRecord(byte[] stream, int offset) {
        if (offset < 0 || offset + 8 > stream.length) return null;
        int len = (int) Math.min(LittleEndian.d(stream, offset + 4), stream.length - offset - 8);
        return Record.createRecordForType(LittleEndian.b(stream, offset + 2), stream, offset, 8 + len);
    }

    private Record decryptedRecord(byte[] stream, int offset, int persistId) {
        CryptoContext.RC4 rc4 = crypto.cipher(persistId);
        byte[] header = Arrays.copyOfRange(stream, offset, offset + 8);
        rc4.apply(header, 0, 8);
        int len = (int) Math.min(LittleEndian.d(header, 4), stream.length - offset - 8);
        byte[] record = new byte[8 + len];
        System.arraycopy(header, 0, record, 0, 8);
        System.arraycopy(stream, offset + 8, record, 8, len);
        rc4.apply(record, 8, len);
        return Record.createRecordForType(LittleEndian.b(record, 2), record, 0, record.length);
    }

    /** The embedded objects' storages. */
    public final List<ObjectData> d() {
        List<ObjectData> list = new ArrayList<ObjectData>();
        for (Record r : i) {
            if (r instanceof ExOleObjStg) list.add(new ObjectData((ExOleObjStg) r));
        }
        return list;
    }

    /** The Pictures stream. */
    public final DocumentInputStream e() throws POIFSFileNotFoundException {
        if (pictures == null) throw new POIFSFileNotFoundException("Pictures");
        return new DocumentInputStream(pictures);
    }

    /** The decryption of an encrypted document (or the encryption set to write with), or null. */
    public final CryptoContext f() {
        return j != null ? j.a : crypto;
    }

    /** The Pictures stream's bytes, or null. */
    public final byte[] g() {
        return pictures;
    }

    /** The summary information, made when asked to and there is none. */
    public final PropertySet a(boolean create) {
        if (summary == null && create) summary = PropertySet.create(PropertySet.SUMMARY);
        return summary;
    }

    public final boolean b() {
        return summary != null;
    }

    public final boolean c() {
        return documentSummary != null;
    }

    /** Writes the summary information. */
    public final void a(ByteArrayOutputStream out) throws IOException {
        summary.a(out);
    }

    /** Writes the document summary information. */
    public final void b(ByteArrayOutputStream out) throws IOException {
        out.write(documentSummary);
    }

    /** Adds a record before the last edit's persist directory; answers its index. */
    public final int a(Record record) {
        int at = i.length;
        for (int k = i.length - 1; k >= 0; k--) {
            if (i[k] instanceof PersistPtrHolder) {
                at = k;
                break;
            }
        }
        List<Record> list = new ArrayList<Record>(Arrays.asList(i));
        list.add(at, record);
        i = list.toArray(new Record[list.size()]);
        return at;
    }

    /** Writes the records; answers the old offsets of the records and where they went. */
    public final Hashtable<Integer, Integer> a(OutputStream out) throws IOException {
        return write(out, null);
    }

    /** Writes the records encrypted with j; answers the old offsets and where they went. */
    public final Hashtable<Integer, Integer> b(OutputStream out) throws IOException {
        return write(out, j.a);
    }

    private Hashtable<Integer, Integer> write(OutputStream out, CryptoContext encryption) throws IOException {
        Hashtable<Integer, Integer> moved = new Hashtable<Integer, Integer>();
        Map<Integer, Integer> oldToNew = new HashMap<Integer, Integer>();
        int pos = 0;
        int[] newOffsets = new int[i.length];
        for (int k = 0; k < i.length; k++) {
            Record r = i[k];
            Integer old = r instanceof PositionDependentRecord ? Integer.valueOf(((PositionDependentRecord) r).getLastOnDiskOffset()) : readOffsets.get(r);
            if (old != null) {
                oldToNew.put(old, pos);
                moved.put(old, pos);
            }
            newOffsets[k] = pos;
            pos += r.a();
        }
        for (int k = 0; k < i.length; k++) {
            if (i[k] instanceof PositionDependentRecord) {
                ((PositionDependentRecord) i[k]).updateOtherRecordReferences(oldToNew);
                ((PositionDependentRecord) i[k]).setLastOnDiskOffset(newOffsets[k]);
            }
            readOffsets.put(i[k], newOffsets[k]);
        }
        Map<Integer, Integer> idAt = new HashMap<Integer, Integer>();
        for (Record r : i) {
            if (r instanceof PersistPtrHolder) {
                for (Map.Entry<Integer, Integer> e : ((PersistPtrHolder) r)._slideLocations.entrySet()) {
                    idAt.put(e.getValue(), e.getKey());
                }
            }
        }
        for (int k = 0; k < i.length; k++) {
            Record r = i[k];
            Integer id = idAt.get(newOffsets[k]);
            if (encryption == null || id == null || r instanceof CryptSession10Container) {
                r.writeOut(out);
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                r.writeOut(bytes);
                byte[] b = bytes.toByteArray();
                encryption.cipher(id).apply(b, 0, b.length);
                out.write(b);
            }
        }
        return moved;
    }
}

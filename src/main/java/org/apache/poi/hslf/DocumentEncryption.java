package org.apache.poi.hslf;

import com.dalnevia.office.crypto.CryptoContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hslf.record.CryptSession10Container;
import org.apache.poi.hslf.record.PersistPtrHolder;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.UserEditAtom;

/**
 * The encryption a presentation is written with: a password's RC4 CryptoAPI context (a) and its
 * record, added to the document as a persist object that the last edit names.
 */
public class DocumentEncryption {
    public final CryptoContext a;

    public DocumentEncryption(String password, HSLFSlideShow document) {
        a = CryptoContext.create(password);
        CryptSession10Container session = new CryptSession10Container(a);
        int at = document.a(session);
        int offset = 0;
        UserEditAtom edit = null;
        PersistPtrHolder holder = null;
        for (int k = 0; k < document.i.length; k++) {
            Record r = document.i[k];
            if (r instanceof UserEditAtom) edit = (UserEditAtom) r;
            if (r instanceof PersistPtrHolder) holder = (PersistPtrHolder) r;
            if (k < at) offset += r.a();
        }
        int id = edit.maxPersistWritten + 1;
        edit.maxPersistWritten = id;
        edit.encryptSessionPersistIdRef = id;
        holder.b(id, offset);
        session.setLastOnDiskOffset(offset);
    }

    /** Takes an encryption out of a document: its record and the last edit's reference to it. */
    public static void a(HSLFSlideShow document) {
        List<Record> list = new ArrayList<Record>(Arrays.asList(document.i));
        for (Record r : document.i) {
            if (r instanceof CryptSession10Container) list.remove(r);
            if (r instanceof UserEditAtom) ((UserEditAtom) r).encryptSessionPersistIdRef = -1;
        }
        document.i = list.toArray(new Record[list.size()]);
        document.j = null;
    }
}

package org.apache.poi.hslf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * A slide master's container: slide atom, master text styles by text type, drawing, colour
 * schemes, and the extended paragraph styles of its PPT9 program tag.
 */
public class MainMaster extends SlideAtomContainer {
    public MainMaster(Document document) {
        _header = a(0, RecordTypes.MainMaster.typeID);
        _children = new Record[] {new SlideAtom(), PPDrawing.a(1), new ColorSchemeAtom((short) 1)};
    }

    protected MainMaster(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.MainMaster.typeID;
    }

    public final TxMasterStyleAtom[] getTxMasterStyleAtoms() {
        List<TxMasterStyleAtom> list = new ArrayList<TxMasterStyleAtom>();
        for (Record r : getChildRecords()) {
            if (r instanceof TxMasterStyleAtom) list.add((TxMasterStyleAtom) r);
        }
        return list.toArray(new TxMasterStyleAtom[list.size()]);
    }

    /** Adds the master styles of a text type, replacing those of the same type. */
    public final void a(TxMasterStyleAtom style) {
        for (TxMasterStyleAtom old : getTxMasterStyleAtoms()) {
            if (old.getTextType() == style.getTextType()) d(old);
        }
        a(style, getSlideAtom());
    }

    /** The extended paragraph style of a text type's level, or null. */
    public final TextPFException9 b(int textType, int level) {
        for (org.apache.poi.BaseRecord r : a((short) RecordTypes.ExtraMasterParagraphStyleAtom.typeID)) {
            ExtraMasterParagraphStyleAtom atom = (ExtraMasterParagraphStyleAtom) r;
            if (atom.getInstance() != textType) continue;
            byte[] data = atom._data;
            int levels = data.length >= 2 ? LittleEndian.b(data, 0) : 0;
            int pos = 2;
            for (int i = 0; i < levels && pos + 6 <= data.length; i++) {
                pos += 2;
                TextPFException9 style = new TextPFException9();
                pos += style.a(data, pos);
                int cf = LittleEndian.c(data, pos);
                pos += 4 + ((cf & 0x100000) != 0 ? 4 : 0);
                if (i == level) return style;
            }
        }
        return null;
    }
}

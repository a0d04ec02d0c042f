package org.apache.poi.hslf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * A list of sheets (instance 0 slides, 1 masters, 2 notes): for each, its persist atom and the
 * texts of its placeholders.
 */
public class SlideListWithText extends RecordContainer {
    /** A sheet of the list: its persist atom (a) and texts (c). */
    public static final class SlideAtomsSet {
        public final SlidePersistAtom slidePersistAtom;
        public final List<TextRecords> c;

        SlideAtomsSet(SlidePersistAtom atom, List<TextRecords> texts) {
            slidePersistAtom = atom;
            c = texts;
        }
    }

    public SlideAtomsSet[] slideAtomsSets = new SlideAtomsSet[0];

    public SlideListWithText() {
        _header = a(0, RecordTypes.SlideListWithText.typeID);
        _children = new Record[0];
    }

    protected SlideListWithText(byte[] source, int start, int len) {
        super(source, start, len);
        List<SlideAtomsSet> sets = new ArrayList<SlideAtomsSet>();
        Record[] children = getChildRecords();
        for (int k = 0; k < children.length; k++) {
            if (!(children[k] instanceof SlidePersistAtom)) continue;
            int end = k + 1;
            while (end < children.length && !(children[end] instanceof SlidePersistAtom)) end++;
            sets.add(new SlideAtomsSet((SlidePersistAtom) children[k], TextRecords.a(children, k + 1, end)));
        }
        slideAtomsSets = sets.toArray(new SlideAtomsSet[sets.size()]);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SlideListWithText.typeID;
    }

    /** Sets the instance: 0 slides, 1 masters, 2 notes. */
    public final void c(int instance) {
        LittleEndian.b(_header, 0, 0xF | instance << 4);
    }

    public final int getInstance() {
        return LittleEndian.b(_header, 0) >>> 4;
    }

    /** Adds a sheet by its persist atom. */
    public final void a(SlidePersistAtom atom) {
        b(atom);
        SlideAtomsSet[] sets = java.util.Arrays.copyOf(slideAtomsSets, slideAtomsSets.length + 1);
        sets[slideAtomsSets.length] = new SlideAtomsSet(atom, new ArrayList<TextRecords>());
        slideAtomsSets = sets;
    }
}

/*
 * Wraps the top-level document record. On construction it scans its children once, and for each
 * known type the last matching child is the one kept in the field. It then gathers extended
 * paragraph styles by pairing each header atom with the style atoms that follow it. The three
 * SlideListWithText accessors pick a child list by instance 0, 1 or 2. a(SlideListWithText)
 * inserts a new list after the existing ones, so the lists stay together.
 */
package org.apache.poi.hslf.record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.BaseRecord;

/**
 * The document container: the document atom, environment (fonts, master styles), external
 * objects, drawing group, the lists of masters, slides and notes, and the extended paragraph
 * styles of its PPT9 program tag.
 */
public class Document extends RecordContainer implements PositionDependentRecord {
    public DocumentAtom documentAtom;
    public Environment environment;
    public PPDrawingGroup ppDrawing;
    public ExObjList exObjList;
    public ListContainer listContainer;
    /** Extended paragraph styles by the sheet and text type they are for. */
    public Map<ExtendedParagraphHeaderAtom, ExtraParagraphStyleAtom> _extraParagraphStyles;
    private int lastOnDiskOffset;

    protected Document(byte[] source, int start, int len) {
        super(source, start, len);
        for (Record child : getChildRecords()) {
            if (child instanceof DocumentAtom) documentAtom = (DocumentAtom) child;
            else if (child instanceof Environment) environment = (Environment) child;
            else if (child instanceof PPDrawingGroup) ppDrawing = (PPDrawingGroup) child;
            else if (child instanceof ExObjList) exObjList = (ExObjList) child;
            else if (child instanceof ListContainer) listContainer = (ListContainer) child;
        }
        // The style map is built only when this lookup returns something; otherwise
        // _extraParagraphStyles stays null, so callers must check for null.
        List<BaseRecord> styles = a((short) RecordTypes.ExtraParagraphStyleAtom.typeID);
        if (!styles.isEmpty()) {
            _extraParagraphStyles = new HashMap<ExtendedParagraphHeaderAtom, ExtraParagraphStyleAtom>();
            for (BaseRecord holder : a((short) RecordTypes.ExtendedPresRuleContainer.typeID)) {
                // The header is reset for each holder, so a style atom that comes before any
                // header in its holder is skipped.
                ExtendedParagraphHeaderAtom header = null;
                for (BaseRecord r : holder.d()) {
                    if (r instanceof ExtendedParagraphHeaderAtom) header = (ExtendedParagraphHeaderAtom) r;
                    else if (r instanceof ExtraParagraphStyleAtom && header != null) {
                        // A later style under an equal header replaces the earlier one; headers
                        // with the same sheet id and text type share one key, even across holders.
                        _extraParagraphStyles.put(header, (ExtraParagraphStyleAtom) r);
                    }
                }
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Document.typeID;
    }

    private SlideListWithText list(int instance) {
        for (Record r : getChildRecords()) {
            if (r instanceof SlideListWithText && ((SlideListWithText) r).getInstance() == instance) {
                return (SlideListWithText) r;
            }
        }
        return null;
    }

    public final SlideListWithText getMasterSlideListWithText() {
        return list(1);
    }

    public final SlideListWithText getSlideSlideListWithText() {
        return list(0);
    }

    public final SlideListWithText getNotesSlideListWithText() {
        return list(2);
    }

    /** Adds a list of sheets after the last list (or after the environment). */
    public final void a(SlideListWithText list) {
        // With no list yet, the new list goes after the environment; otherwise it goes after the
        // last existing list.
        Record after = environment;
        for (Record r : getChildRecords()) {
            if (r instanceof SlideListWithText) after = r;
        }
        a(list, after);
    }

    @Override
    public int getLastOnDiskOffset() {
        return lastOnDiskOffset;
    }

    @Override
    public void setLastOnDiskOffset(int offset) {
        lastOnDiskOffset = offset;
    }

    @Override
    public void updateOtherRecordReferences(Map<Integer, Integer> oldToNewOffsets) {
    }
}

package org.apache.poi.ddf;

import org.apache.poi.util.LittleEndian;

/**
 * The drawing group's record: the highest shape id, the number of id clusters, of shapes saved and
 * of drawings saved, and the clusters.
 */
public class EscherDggRecord extends EscherRecord {
    public EscherDggRecord() {
        recordId = (short) 0xF006;
    }

    /** The highest shape id given out. */
    public final int e() {
        return _body.length >= 4 ? LittleEndian.c(_body, 0) : 0;
    }

    /** Raises the highest shape id given out to at least id. */
    public final void a(int shapeId) {
        if (_body.length >= 4 && shapeId > e()) LittleEndian.c(_body, 0, shapeId);
    }
}

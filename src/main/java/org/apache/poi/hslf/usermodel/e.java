package org.apache.poi.hslf.usermodel;

import org.apache.poi.hslf.record.ExOleObjStg;

/**
 * An embedded object of a presentation: its storage record.
 */
public class e {
    public final ExOleObjStg a;

    public e(ExOleObjStg storage) {
        a = storage;
    }
}

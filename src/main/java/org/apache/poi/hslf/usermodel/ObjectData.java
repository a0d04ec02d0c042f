package org.apache.poi.hslf.usermodel;

import org.apache.poi.hslf.record.ExOleObjStg;

/**
 * An embedded object of a presentation: its storage record.
 */
public class ObjectData {
    public final ExOleObjStg a;

    public ObjectData(ExOleObjStg storage) {
        a = storage;
    }
}

/*
 * An embedded object drawn as a picture, with its storage fields; l() duplicates it through the
 * copy constructor, which carries every field over.
 */
package org.apache.poi.hslf.model;

/**
 * An embedded object, drawn as its picture: the storage's persist id and data, draw aspect, type, names.
 */
public class OLEShape extends Picture {
    public int _chartId;
    public byte[] _data;
    public int drawAspect;
    public int type;
    public int subType;
    public int flags;
    public String menuName;
    public String clipboardName;
    public String progId;

    public OLEShape(ShapeGroup parent) {
        // An index of -1 is not above 0, so getPictureIndex reads property 260 instead.
        super(-1, parent);
    }

    protected OLEShape(OLEShape other) {
        super(other);
        _chartId = other._chartId;
        // The copy points to the same byte array, not a copy of it.
        _data = other._data;
        drawAspect = other.drawAspect;
        type = other.type;
        subType = other.subType;
        flags = other.flags;
        menuName = other.menuName;
        clipboardName = other.clipboardName;
        progId = other.progId;
    }

    @Override
    public Shape l() {
        return new OLEShape(this);
    }
}

/*
 * Represents a sound as a container of CString children told apart by instance (0 name, 1 type, 2
 * id as decimal text), plus a SoundData child. Reading scans the children in order to set the
 * fields. Building from values creates the four children in that order.
 */
package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A sound: its name, type (extension), id and data.
 */
public class Sound extends RecordContainer {
    protected Sound(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }


    @Override
    public long getRecordType() {
        return RecordTypes.Sound.typeID;
    }

    public CString _name;
    public CString _type;
    public int _soundId;
    public SoundData _data;

    public Sound(String name, String type, byte[] data, int id) {
        _header = a(0, RecordTypes.Sound.typeID);
        _name = new CString();
        _name.a(name);
        _type = new CString();
        _type.a(type);
        // Instances 1 and 2 are put into the headers, which are the values findChildren uses to
        // tell these strings apart; the name's header is left as made.
        LittleEndian.b(_type._header, 0, 1 << 4);
        CString idString = new CString();
        idString.a(String.valueOf(id));
        LittleEndian.b(idString._header, 0, 2 << 4);
        _data = new SoundData();
        _data._data = data;
        _soundId = id;
        _children = new Record[] {_name, _type, idString, _data};
    }

    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child instanceof CString) {
                int instance = ((CString) child).getInstance();
                // When several CStrings share an instance, the last one scanned wins; the same
                // holds for SoundData.
                if (instance == 0) _name = (CString) child;
                else if (instance == 1) _type = (CString) child;
                else if (instance == 2) {
                    try {
                        // The id text is trimmed before parsing, and text that is not a decimal
                        // int, such as "12a", leaves the id at 0.
                        _soundId = Integer.parseInt(((CString) child).getText().trim());
                    } catch (NumberFormatException e) {
                        _soundId = 0;
                    }
                }
            } else if (child instanceof SoundData) {
                _data = (SoundData) child;
            }
        }
    }
}

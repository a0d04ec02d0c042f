/*
 * Holds a document's sounds in a container whose first SoundCollectionAtom carries the id seed.
 * Reading picks up that atom, and building from a seed creates the container with that atom as its
 * only child.
 */
package org.apache.poi.hslf.record;

/**
 * The sounds of a document.
 */
public class SoundCollection extends RecordContainer {
    public SoundCollectionAtom _soundCollectionAtom;

    protected SoundCollection(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            // Only the first atom is taken, and the field stays null if there is none.
            if (child instanceof SoundCollectionAtom && _soundCollectionAtom == null) _soundCollectionAtom = (SoundCollectionAtom) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SoundCollection.typeID;
    }

    public SoundCollection(int seed) {
        _header = a(5, RecordTypes.SoundCollection.typeID);
        _soundCollectionAtom = new SoundCollectionAtom();
        _soundCollectionAtom._soundIdSeed = seed;
        _children = new Record[] {_soundCollectionAtom};
    }
}

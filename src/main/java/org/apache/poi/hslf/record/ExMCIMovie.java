package org.apache.poi.hslf.record;

/**
 * A movie played through MCI: its video container.
 */
public class ExMCIMovie extends RecordContainer {
    public ExVideoContainer exVideo;

    protected ExMCIMovie(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            if (child instanceof ExVideoContainer && exVideo == null) exVideo = (ExVideoContainer) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ExMCIMovie.typeID;
    }
}

/*
 * Wraps a shape's old-style animation container and, once its children are parsed, holds a direct
 * reference to its AnimationInfoAtom child.
 */
package org.apache.poi.hslf.record;

/**
 * A shape's old-style animation.
 */
public class AnimationInfo extends RecordContainer {
    public AnimationInfoAtom animationAtom;

    protected AnimationInfo(byte[] source, int start, int len) {
        super(source, start, len);
        findChildren();
    }

    /** Finds the children the fields name. */
    protected void findChildren() {
        for (Record child : getChildRecords()) {
            // Only the first AnimationInfoAtom child is kept; the field stays null when there is
            // none.
            if (child instanceof AnimationInfoAtom && animationAtom == null) animationAtom = (AnimationInfoAtom) child;
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.AnimationInfo.typeID;
    }
}

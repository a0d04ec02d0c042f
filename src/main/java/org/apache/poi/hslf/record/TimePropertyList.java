/*
 * Holds the TimeVariantAtom properties of a time node and looks them up by identifier through two
 * enums, one for node properties and one for behavior properties. The parsing constructor copies
 * TimeVariantAtom children into _properties while _children keeps every child. Lookups and
 * printing map each atom's _recordInstance to an enum constant by linear search. When _children is
 * null, a() passes the properties to b before computing its result.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of TimeVariantAtom properties of a time node.
 */
public class TimePropertyList extends RecordContainer {
    /**
     * EffectNode property name and its identifier
     */
    public enum TimePropertyID4TimeNode {
        TL_TPID_Display(2),
        TL_TPID_MasterPos(5),
        TL_TPID_SlaveType(6),
        TL_TPID_EffectID(9),
        TL_TPID_EffectDir(10),
        TL_TPID_EffectType(11),
        TL_TPID_AfterEffect(13),
        TL_TPID_SlideCount(15),
        TL_TPID_TimeFilter(16),
        TL_TPID_EventFilter(17),
        TL_TPID_HideWhenStopped(18),
        TL_TPID_GroupID(19),
        TL_TPID_EffectNodeType(20),
        TL_TPID_PlaceholderNode(21),
        TL_TPID_MediaVolume(22),
        TL_TPID_MediaMute(23),
        TL_TPID_ZoomToFullScreen(26);
        private int _id;

        private TimePropertyID4TimeNode(int id) {
            _id = id;
        }

        /**
         * Scans every constant; an id with no constant, such as 3, returns null.
         */
        public static TimePropertyID4TimeNode getType(int id) {
            for (TimePropertyID4TimeNode type : values()) {if (type.getId() == id) return type;}
            return null;
        }

        public final int getId() {
            return _id;
        }
    }

    /**
     * The type of an effect node
     */
    public enum EffectNodeType {
        /** none */
        NONE,
        /** On clicked */
        CLICK_EFFECT,
        /** With previous */
        WITH_PREVIOUS,
        /** After previous */
        AFTER_PREVIOUS,
        /** MainSequence */
        MAIN_SEQUENCE,
        /** InteractiveSequence */
        INTERACTIVE_SEQUENCE,
        /** ClickParalel */
        CLICK_PARALEL,
        /** With group */
        WITH_GROUP,
        /** After group */
        AFTER_GROUP,
        /** RootNode */
        ROOT_NODE
    }

    /**
     * Behavior property name and its identifier
     */
    public enum TimePropertyID4TimeBehavior {
        TL_TBPID_UnknownPropertyList(1),
        TL_TBPID_RuntimeContext(2),
        TL_TBPID_MotionPathEditRelative(3),
        TL_TBPID_ColorColorModel(4),
        TL_TBPID_ColorDirection(5),
        TL_TBPID_Override(6),
        TL_TBPID_PathEditRotationAngle(7),
        TL_TBPID_PathEditRotationX(8),
        TL_TBPID_PathEditRotationY(9),
        TL_TBPID_PointsTypes(10);
        private int _id;

        private TimePropertyID4TimeBehavior(int id) {
            _id = id;
        }

        public final int getId() {
            return _id;
        }

        public static TimePropertyID4TimeBehavior getType(int id) {
            for (TimePropertyID4TimeBehavior type : values()) {if (type.getId() == id) return type;}
            return null;
        }
    }

    /**
     * The list of _properties.
     */
    public List<TimeVariantAtom> _properties = new ArrayList<TimeVariantAtom>();
    /**
     * Header bytes reused by writeOut.
     */
    private byte[] _header;

    /**
     * Construct an empty Container.
     */
    public TimePropertyList() {
        _header = a(0, (int) RecordTypes.TimePropertyList.typeID);
    }

    protected TimePropertyList(byte[] source, int start, int len) {

        // Grab the header
        _header = new byte[8];
        System.arraycopy(source, start, _header, 0, 8);

        // Only TimeVariantAtom children reach _properties; other children stay in _children only.
        _children = Record.findChildRecords(source, start + 8, len - 8);
        for (Record atom : _children) {
            if (RecordTypes.TimeVariantAtom.typeID == atom.getRecordType()) {
                _properties.add((TimeVariantAtom)atom);
            }
        }
    }

    /**
     * Look for the EffectNode property
     */
    public final TimeVariantAtom findNodeProperty(TimePropertyID4TimeNode property) {
        // Returns the first match in list order. Because getType returns null for unknown ids,
        // passing null returns the first atom whose instance maps to no constant.
        for (int i=0; i<_properties.size(); i++) {
            if (TimePropertyID4TimeNode.getType(_properties.get(i)._recordInstance) == property) {
                return _properties.get(i);
            }
        }
        return null;
    }

    /**
     * Look for the Behavior property
     */
    public final TimeVariantAtom findBehaviorProperty(TimePropertyID4TimeBehavior property) {
        // Same search with the behavior enum. The same instance value can match in both enums, for
        // example 2 is TL_TPID_Display for nodes and TL_TBPID_RuntimeContext for behaviors.
        for (int i=0; i<_properties.size(); i++) {
            if (TimePropertyID4TimeBehavior.getType(_properties.get(i)._recordInstance) == property) {
                return _properties.get(i);
            }
        }
        return null;
    }

    /**
     * @return The record type.
     */
    @Override
    public final long getRecordType() {
        return RecordTypes.TimePropertyList.typeID;
    }

    /**
     * Write the contents of the record back, so it can be written to disk
     */
    @Override
    public final void writeOut(OutputStream out) throws IOException {
        // Writes _children, so properties added after _children was set are not written.
        writeOut(_header[0], _header[1], RecordTypes.TimePropertyList.typeID, _children, out);
    }

    @Override
    public final int a() {
        // Each property is passed to b only when _children is null. If _children is still null
        // afterwards, as when _properties is empty, an empty array is used so a(_children) gets a
        // non-null array.
        if (_children == null) {
            for (TimeVariantAtom atom : _properties) {
                b(atom);
            }
            if (_children == null) {
                _children = new Record[] {};
            }
        }
        return a(_children);
    }

    public final String toIndentedString(int level, int type) {

        String indent = b(level);

        // # properties
        String result = indent + "TimePropertyList {";
        for (TimeVariantAtom variantAtom : _properties) {
            // Type 0 names properties with the node enum and 1 with the behavior enum. Any other
            // type lists no entries and yields "TimePropertyList {}". An id with no constant
            // prints as "null=value".
            switch (type) {
                case 0:
                    result = result + TimePropertyID4TimeNode.getType(variantAtom._recordInstance) + "=" + variantAtom._value + ", ";
                    break;
                case 1:
                    result = result + TimePropertyID4TimeBehavior.getType(variantAtom._recordInstance) + "=" + variantAtom._value + ", ";
                    break;
            }
        }
        result = result + "}\n";

        return result;
    }

    /**
     * Appends to _properties only. _children is not changed here, and a() rebuilds it only while
     * it is null.
     */
    public final void addProperty(TimeVariantAtom atom) {
        _properties.add(atom);
    }
}

package org.apache.poi.hslf.record;

/**
 * A condition of a node: its type (the record instance: begin, end, end sync, next, previous),
 * its atom and its target.
 */
public class TimeConditionContainer extends FieldContainer {
    /** The condition types by the record instance. */
    public enum ConditionType {
        TL_CT_None(0), TL_CT_Begin(1), TL_CT_End(2), TL_CT_EndSync(3), TL_CT_Next(4), TL_CT_Previous(5);
        private final int instance;

        ConditionType(int instance) {
            this.instance = instance;
        }

        public int getRecordInstance() {
            return instance;
        }
    }

    public TimeConditionAtom _timeConditionAtom;
    public TimeClientVisualElement _timeClientVisualElement;

    public TimeConditionContainer(ConditionType type) {
        super(type.getRecordInstance(), RecordTypes.TimeConditionContainer.typeID);
        _timeConditionAtom = new TimeConditionAtom();
    }

    protected TimeConditionContainer(byte[] source, int start, int len) {
        super(source, start, len);
        for (Record child : _children) {
            if (child instanceof TimeConditionAtom) _timeConditionAtom = (TimeConditionAtom) child;
            else if (child instanceof TimeClientVisualElement) _timeClientVisualElement = (TimeClientVisualElement) child;
        }
    }

    @Override
    protected Object[] fields() {
        return new Object[] {_timeConditionAtom, _timeClientVisualElement};
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeConditionContainer.typeID;
    }

    /** The record's text form at a nesting level. */
    public String c(int level) {
        TimeConditionAtom a = _timeConditionAtom;
        return b(level) + "Condition(" + org.apache.poi.BaseRecord.a(_header) + ")"
                + (a == null ? "" : " {" + a._triggerObject + ", " + a._triggerEvent + ", id=" + a._id
                + ", delay=" + a._delayTimeMillis + "}") + "\n";
    }
}

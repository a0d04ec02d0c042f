package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * When a node starts or ends: the kind of trigger object, the event, the id of the object and a
 * delay in milliseconds (-1 indefinite).
 */
public class TimeConditionAtom extends RecordAtom {
    /** What triggers: none, a visual element, a time node, a runtime node reference. */
    public enum TriggerObject {
        TL_TOT_None(0), TL_TOT_VisualElement(1), TL_TOT_TimeNode(2), TL_TOT_RuntimeNodeRef(3);
        public final int _id;

        TriggerObject(int id) {
            _id = id;
        }
    }

    /** The event: on begin, on end, on click, on next, on previous... */
    public enum TriggerEvent {
        None(0), OnBegin(1), OnEnd(3), Begin(4), End(5), OnClick(6), OnDoubleClick(7), OnMouseOver(8),
        OnMouseOut(9), OnNext(10), OnPrev(11), OnStopAudio(12);
        public final int _id;

        TriggerEvent(int id) {
            _id = id;
        }

        /** The event of an id, or None. */
        public static TriggerEvent getById(int id) {
            for (TriggerEvent e : values()) {
                if (e._id == id) return e;
            }
            return None;
        }
    }

    public TriggerObject _triggerObject = TriggerObject.TL_TOT_None;
    public TriggerEvent _triggerEvent = TriggerEvent.None;
    public int _id;
    public int _delayTimeMillis;

    public TimeConditionAtom() {
        super(0, RecordTypes.TimeConditionAtom.typeID, 16);
    }

    protected TimeConditionAtom(byte[] source, int start, int len) {
        super(source, start, len);
        if (_data.length < 16) _data = java.util.Arrays.copyOf(_data, 16);
        int object = LittleEndian.c(_data, 0);
        for (TriggerObject o : TriggerObject.values()) if (o._id == object) _triggerObject = o;
        _triggerEvent = TriggerEvent.getById(LittleEndian.c(_data, 4));
        _id = LittleEndian.c(_data, 8);
        _delayTimeMillis = LittleEndian.c(_data, 12);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeConditionAtom.typeID;
    }

    /** Sets the kind of trigger object. */
    public final void a(TriggerObject object) {
        _triggerObject = object;
        LittleEndian.c(_data, 0, object._id);
    }

    /** Sets the id of the trigger object. */
    public final void d(int id) {
        _id = id;
        LittleEndian.c(_data, 8, id);
    }
}

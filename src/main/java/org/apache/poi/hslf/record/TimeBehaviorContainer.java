package org.apache.poi.hslf.record;

/**
 * The common part of a behavior: its atom, the names of the attributes it animates, its target
 * (client visual element) and its properties.
 */
public class TimeBehaviorContainer extends FieldContainer {
    public TimeBehaviorAtom _behaviorAtom;
    public TimeVariantList _stringList;
    public TimeClientVisualElement _clientVisualElement;
    public TimePropertyList _propertyList;

    public TimeBehaviorContainer() {
        super(0, RecordTypes.TimeBehaviorContainer.typeID);
        _behaviorAtom = new TimeBehaviorAtom();
    }

    protected TimeBehaviorContainer(byte[] source, int start, int len) {
        super(source, start, len);
        for (Record child : _children) {
            if (child instanceof TimeBehaviorAtom) _behaviorAtom = (TimeBehaviorAtom) child;
            else if (child instanceof TimeVariantList) _stringList = (TimeVariantList) child;
            else if (child instanceof TimeClientVisualElement) _clientVisualElement = (TimeClientVisualElement) child;
            else if (child instanceof TimePropertyList) _propertyList = (TimePropertyList) child;
        }
    }

    @Override
    protected Object[] fields() {
        return new Object[] {_behaviorAtom, _stringList, _clientVisualElement, _propertyList};
    }

    @Override
    public long getRecordType() {
        return RecordTypes.TimeBehaviorContainer.typeID;
    }

    /** Adds a property of the behavior. */
    public final void a(TimeVariantAtom property) {
        if (_propertyList == null) _propertyList = new TimePropertyList();
        _propertyList.addProperty(property);
    }

    /** The record's text form at a nesting level. */
    public String c(int level) {
        StringBuilder sb = new StringBuilder(b(level) + "TimeBehaviorContainer\n");
        if (_propertyList != null) sb.append(_propertyList.toIndentedString(level + 1, 1));
        return sb.toString();
    }
}

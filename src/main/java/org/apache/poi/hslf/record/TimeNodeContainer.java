/*
 * Parses an animation time-node container into typed fields and can render it back as records or
 * as an indented debug tree. The parsing constructor reads the header, splits the rest into child
 * records and sorts each child into a field by its record type. Which behavior, media and
 * sequence-data children are kept depends on the node type of the TimeNodeAtom child. Condition
 * containers are split into begin, end, end-sync and plain lists by the instance value in their
 * header. Both toIndentedString and updateWriteOnSave recurse through _timeNodeContainers, so they
 * walk the whole subtree.
 */
package org.apache.poi.hslf.record;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.BaseRecord;

public class TimeNodeContainer extends RecordContainer {
    private byte[] _header;
    /**
     * Node Atom
     */
    public TimeNodeAtom _timeNodeAtom;
    /**
     * Property list
     */
    public TimePropertyList _timePropertyList;
    /**
     * Behavior container; set only for BEHAVIOR nodes
     */
    public AbstractBehaviorContainer<? extends AbstractBehaviorAtom> _behavior;
    /**
     * Client visual element; set only for MEDIA nodes
     */
    public TimeClientVisualElement _clientVisualElement;
    /**
     * The data for the iteration
     */
    public TimeIterateDataAtom _iterateDataAtom;
    /**
     * The data for the sequence
     */
    public TimeSequenceDataAtom _sequenceDataAtom;
    /**
     * Begin and next conditions
     */
    public List<TimeConditionContainer> _beginTimeConditions = new ArrayList<TimeConditionContainer>();
    /**
     * End and previous conditions
     */
    public List<TimeConditionContainer> _endTimeConditions = new ArrayList<TimeConditionContainer>();
    /**
     * EndSyncTimeCondition
     */
    public TimeConditionContainer _endSyncTimeCondition;
    /**
     * Conditions without a begin, end or end sync type
     */
    public List<TimeConditionContainer> _timeConditions = new ArrayList<TimeConditionContainer>();
    /**
     * The modifier atoms
     */
    public List<TimeModifierAtom> _modifierAtoms = new ArrayList<TimeModifierAtom>();
    /**
     * The child time nodes
     */
    public List<TimeNodeContainer> _timeNodeContainers = new ArrayList<TimeNodeContainer>();

    // helpers
    public int _pptxExporterId = 0;
    /**
     * Starts true and is only changed by updateWriteOnSave.
     */
    public boolean _writeOnSave = true;

    public TimeNodeContainer() {
        _header = a(1, (int) RecordTypes.ExtTimeNodeContainer.typeID);
        _timePropertyList = new TimePropertyList();
    }

    /**
     * The first 8 bytes are the header; the child records are found in the remaining len - 8
     * bytes, and assignChildren then spreads them over the typed fields.
     */
    protected TimeNodeContainer(byte[] source, int start, int len) {
        _header = new byte[8];
        System.arraycopy(source, start, _header, 0, 8);
        _children = Record.findChildRecords(source, start + 8, len - 8);
        assignChildren();
    }

    /**
     * Children are visited in file order. A single-valued field keeps the last matching child, so
     * a second TimeNodeAtom replaces the first, while list fields keep every match in order.
     * _children itself is left unchanged, including any child no branch matched.
     */
    private void assignChildren() {
        for (Record child : _children) {
            if (RecordTypes.TimeNodeAtom.typeID == child.getRecordType()) {
                _timeNodeAtom = (TimeNodeAtom)child;
            } else if (RecordTypes.TimePropertyList.typeID == child.getRecordType()) {
                _timePropertyList = (TimePropertyList)child;
            } else if (child instanceof AbstractBehaviorContainer) {
                // The node type is read from _timeNodeAtom here, so the TimeNodeAtom child has to
                // come earlier in _children than any behavior, visual element or sequence-data
                // child. A behavior container under a node that is not BEHAVIOR is skipped.
                if (TimeNodeAtom.Type.BEHAVIOR == _timeNodeAtom._nodeType) {
                    _behavior = (AbstractBehaviorContainer<? extends AbstractBehaviorAtom>)child;
                }
            } else if (RecordTypes.TimeClientVisualElement.typeID == child.getRecordType()) {
                if (TimeNodeAtom.Type.MEDIA == _timeNodeAtom._nodeType) {
                    _clientVisualElement = (TimeClientVisualElement)child;
                }
            } else if (RecordTypes.TimeIterateDataAtom.typeID == child.getRecordType()) {
                _iterateDataAtom = (TimeIterateDataAtom)child;
            } else if (RecordTypes.TimeSequenceDataAtom.typeID == child.getRecordType()) {
                if (TimeNodeAtom.Type.SEQUENTIAL == _timeNodeAtom._nodeType)
                    _sequenceDataAtom = (TimeSequenceDataAtom)child;
            } else if (RecordTypes.TimeConditionContainer.typeID == child.getRecordType()) {
                TimeConditionContainer condition = (TimeConditionContainer)child;
                // The instance value decides the list: Begin and Next go to _beginTimeConditions,
                // End and Previous to _endTimeConditions, EndSync replaces _endSyncTimeCondition
                // and None goes to _timeConditions.
                int conditionType = BaseRecord.a(condition._header);

                if ((conditionType == TimeConditionContainer.ConditionType.TL_CT_Begin.getRecordInstance())
                        || conditionType == TimeConditionContainer.ConditionType.TL_CT_Next.getRecordInstance()) {
                    _beginTimeConditions.add(condition);
                } else if ((conditionType == TimeConditionContainer.ConditionType.TL_CT_End.getRecordInstance())
                        || conditionType == TimeConditionContainer.ConditionType.TL_CT_Previous.getRecordInstance()) {
                    _endTimeConditions.add(condition);
                } else if (conditionType == TimeConditionContainer.ConditionType.TL_CT_EndSync.getRecordInstance()) {
                    _endSyncTimeCondition = condition;
                } else if (conditionType == TimeConditionContainer.ConditionType.TL_CT_None.getRecordInstance()) {
                    _timeConditions.add(condition);
                } else {
                    // Any other instance value is only logged; the condition stays in _children
                    // but in no typed field.
                    Log.e("TimeNodeContainer", "Not supported condition node type = " + conditionType + "\ncondition node = " + condition.c(0));
                }
            } else if (RecordTypes.TimeModifierAtom.typeID == child.getRecordType()) {
                _modifierAtoms.add((TimeModifierAtom) child);
            } else if (RecordTypes.ExtTimeNodeContainer.typeID == child.getRecordType()) {
                _timeNodeContainers.add((TimeNodeContainer) child);
            }
        }
    }

    @Override
    public final long getRecordType() {
        return RecordTypes.ExtTimeNodeContainer.typeID;
    }

    @Override
    public final int a() {
        // When _children is null, it is filled from the typed fields before a(_children) runs. If
        // _children is already set, the fields are not consulted at all.
        if (_children == null) {
            // The order of this array decides the order in which records are passed to b, with the
            // node atom first and child nodes last. Reordering it changes the order of the rebuilt
            // children.
            for (Object record : new Object[]{_timeNodeAtom, _timePropertyList,
                    _behavior, _clientVisualElement, _iterateDataAtom, _sequenceDataAtom,
                    _beginTimeConditions, _endTimeConditions, _endSyncTimeCondition,
                    _timeConditions, _modifierAtoms,_timeNodeContainers}) {
                if (record != null) {
                    if (record instanceof Record) {
                        b((Record)record);
                    } else if (record instanceof List) {
                        // List fields are flattened so each element is passed to b on its own;
                        // null fields are skipped.
                        for (Record subRecord : (List<Record>)record) {
                            b(subRecord);
                        }
                    }
                }
            }
        }
        return a(_children);
    }

    private String toIndentedString(int level) {
        String indent = b(level);

        StringBuilder stringBuilder = new StringBuilder();
        // The header line shows the node type, with "-default" when the type was not stored and so
        // came from the default value 0.
        stringBuilder.append(indent).
                append("TimeNodeContainer(" + (_timeNodeAtom == null ? "null" : _timeNodeAtom._nodeType + (_timeNodeAtom._fGroupingTypeProperty ? "" : "-default")) + ")");
        if (_timeNodeContainers.isEmpty()) stringBuilder.append(" [no children]");
        stringBuilder.append('\n');
        // atom info
        if (_timeNodeAtom != null) {
            String extra;
            extra = " { _restart=" + _timeNodeAtom._restart + ", _durationMillis=" + _timeNodeAtom._durationMillis + ", _fill=";
            // When the fill flag is off, _fill was never read, so "default(0)" is printed instead
            // of the field.
            if (!_timeNodeAtom._fFillProperty) {
                extra = extra + "default(0) ";
            } else {
                extra = extra + _timeNodeAtom._fill;
            }
            extra = extra + String.format(", fDur=%b, fFill=%b, fGroup=%b, fRestart=%b }\n",
                    _timeNodeAtom._fDurationProperty, _timeNodeAtom._fFillProperty,
                    _timeNodeAtom._fGroupingTypeProperty, _timeNodeAtom._fRestartProperty);
            stringBuilder.append(b(level + 1) + _timeNodeAtom.getClass().getSimpleName() + extra);
        }
        // property list
        if (_timePropertyList != null) {
            // Type 0 makes the property list print node-property names rather than
            // behavior-property names.
            stringBuilder.append(_timePropertyList.toIndentedString(level + 1, 0));
        }
        //behavior info
        if (_behavior != null) {
            stringBuilder.append(_behavior.c(level + 1));
        }
        // container fields TimeConditionContainer
        if (!_beginTimeConditions.isEmpty()) {
            stringBuilder.append(b(level + 1) + "BeginTimeConditions:\n");
        }
        for (TimeConditionContainer condition : _beginTimeConditions) {
            stringBuilder.append(condition.c(level + 1));
        }
        if (!_endTimeConditions.isEmpty()) {
            stringBuilder.append(b(level + 1) + "EndTimeConditions:\n");
        }
        for (TimeConditionContainer condition : _endTimeConditions) {
            stringBuilder.append(condition.c(level + 1));
        }
        // TimeModifierAtom
        if (!_modifierAtoms.isEmpty()) {
            stringBuilder.append(b(level + 1) + "TimeModifierAtoms:\n");
        }
        for (TimeModifierAtom atom : _modifierAtoms) {
            stringBuilder.append(b(level + 1 + 1)
                    + atom.getClass().getSimpleName() + " {_type=" + atom._type + ", _value=" + atom._value + "}\n");
        }
        // optional
        if (_endSyncTimeCondition != null) {
            stringBuilder.append(b(level + 1) + "EndSyncTimeCondition:\n");
            stringBuilder.append(_endSyncTimeCondition.c(level + 1));
        }
        if (_sequenceDataAtom != null) {
            stringBuilder.append(b(level + 1) + "TimeSequenceDataAtom: " + _sequenceDataAtom.toString());
        }
        if (_iterateDataAtom != null) {
            stringBuilder.append(b(level + 1) + "TimeIterateDataAtom: " + _iterateDataAtom.toString());
        }
        if (!_timeConditions.isEmpty()) {
            stringBuilder.append(b(level + 1) + "TimeConditions:\n");
        }
        for (TimeConditionContainer condition : _timeConditions) {
            stringBuilder.append(condition.c(level + 1));
        }
        // Each child node is printed one level deeper after a blank line, so the output nests like
        // the container tree.
        for (TimeNodeContainer nodeContainer : _timeNodeContainers) {
            stringBuilder.append("\n");
            stringBuilder.append(nodeContainer.toIndentedString(level + 1));
        }
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        return toIndentedString(0);
    }

    /**
     * Creates the property list on first use, because the parsing constructor leaves it null when
     * no TimePropertyList child is present.
     */
    public final void addProperty(TimeVariantAtom property) {
        if (_timePropertyList == null) {
            _timePropertyList = new TimePropertyList();
        }
        _timePropertyList.addProperty(property);
    }

    /**
     * Appends to _modifierAtoms only. a() copies fields into _children only while _children is
     * null, so on a parsed container the new atom is not added to _children.
     */
    public final void addModifierAtom(TimeModifierAtom modifierAtom) {
        _modifierAtoms.add(modifierAtom);
    }

    @Override
    public final void writeOut(OutputStream out) throws IOException {
        // Writes _children, not the typed fields, so only records present in _children are output.
        writeOut(_header[0], _header[1], RecordTypes.ExtTimeNodeContainer.typeID, _children, out);
    }

    /**
     * Update the _writeOnSave flag
     */
    public final void updateWriteOnSave() {
        // for TimeNodeContainer with TimeClientVisualElementContainer
        TimeClientVisualElement clientVisualElement = _clientVisualElement;
        // for TimeNodeContainer with a behavior the element comes from the behavior container
        if (_behavior != null) {
            // A behavior container takes precedence: its visual element replaces this node's own
            // _clientVisualElement.
            clientVisualElement = _behavior.f()._clientVisualElement;
        }

        if (clientVisualElement != null) {
            int type = clientVisualElement._visualElementAtom.j();
            // A visual element of type 0 or 2 whose shape is null turns the flag off. Every other
            // visual element turns it on.
            if ((type == 0x00000000 || type == 0x00000002)
                    && ((VisualShapeOrSoundAtom) clientVisualElement._visualElementAtom)._shape == null) {
                _writeOnSave = false;
            } else {
                _writeOnSave = true;
            }
        } else {
            // Without a visual element the flag is true only if at least one child node ends up
            // true after its own update. Every child is updated even after one has already set the
            // flag, and a node with no children gets false.
            _writeOnSave = false;
            for (TimeNodeContainer nodeContainer : _timeNodeContainers) {
                nodeContainer.updateWriteOnSave();
                if (nodeContainer._writeOnSave) {
                    _writeOnSave = true;
                }
            }
        }
    }
}

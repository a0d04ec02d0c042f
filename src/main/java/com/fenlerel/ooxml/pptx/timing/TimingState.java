package com.fenlerel.ooxml.pptx.timing;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.TimeAnimateBehaviorContainer;
import org.apache.poi.hslf.record.TimeClientVisualElement;
import org.apache.poi.hslf.record.TimeColorBehaviorContainer;
import org.apache.poi.hslf.record.TimeCommandBehaviorContainer;
import org.apache.poi.hslf.record.TimeConditionContainer;
import org.apache.poi.hslf.record.TimeEffectBehaviorContainer;
import org.apache.poi.hslf.record.TimeMotionBehaviorContainer;
import org.apache.poi.hslf.record.TimeNodeAtom;
import org.apache.poi.hslf.record.TimeNodeContainer;
import org.apache.poi.hslf.record.TimeRotationBehaviorContainer;
import org.apache.poi.hslf.record.TimeScaleBehaviorContainer;
import org.apache.poi.hslf.record.TimeSetBehaviorContainer;

/**
 * Where the reading of a slide's timing tree is: the node being read (and the nodes it is in), its
 * behavior, condition and target; and the DrawingML names of the binary format's values, each at
 * the index that is its value.
 */
public final class TimingState {
    /** Fill: remove 0, freeze 1, hold 2, transition 3. */
    public static final String[] FILL_TYPES = {"remove", "freeze", "hold", "transition"};
    /** Effect node types, from 1. */
    public static final String[] NODE_TYPES = {null, "clickEffect", "withEffect", "afterEffect", "mainSeq",
            "interactiveSeq", "clickPar", "withGroup", "afterGroup", "tmRoot"};
    /** Effect classes, from 1. */
    public static final String[] PRESET_CLASSES = {null, "entr", "exit", "emph", "path", "verb", "mediacall"};
    /** Restart, from 1. */
    public static final String[] RESTART_TYPES = {null, "always", "whenNotActive", "never"};
    /** Iteration: all at once 0, by word 1, by letter 2. */
    public static final String[] ITERATE_TYPES = {"el", "wd", "lt"};
    /** Trigger events, by the binary format's ids. */
    public static final String[] TRIGGER_EVENTS = {null, "onBegin", null, "onEnd", "begin", "end", "onClick",
            "onDblClick", "onMouseOver", "onMouseOut", "onNext", "onPrev", "onStopAudio"};

    public TimeNodeContainer root;
    public TimeNodeContainer timeNode;
    public AbstractBehaviorContainer<?> behavior;
    public TimeConditionContainer condition;
    public TimeClientVisualElement visualElement;
    private final Deque<TimeNodeContainer> nodes = new ArrayDeque<TimeNodeContainer>();
    private final Deque<AbstractBehaviorContainer<?>> behaviors = new LinkedList<AbstractBehaviorContainer<?>>();

    /** The index of a name in a table, or 0. */
    public static int lookup(String[] table, String name) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null && table[i].equals(name)) return i;
        }
        return 0;
    }

    /** Begins a time node of a DrawingML element (par, seq, anim, set, audio...). */
    public void beginNode(String tag) {
        TimeNodeContainer node = new TimeNodeContainer();
        node._timeNodeAtom = new TimeNodeAtom();
        AbstractBehaviorContainer<?> b = behaviorOf(tag);
        if (b != null) {
            node._timeNodeAtom.setNodeType(TimeNodeAtom.Type.BEHAVIOR);
            node._behavior = b;
        } else if ("seq".equals(tag)) {
            node._timeNodeAtom.setNodeType(TimeNodeAtom.Type.SEQUENTIAL);
        } else if ("audio".equals(tag) || "video".equals(tag)) {
            node._timeNodeAtom.setNodeType(TimeNodeAtom.Type.MEDIA);
        } else {
            node._timeNodeAtom.setNodeType(TimeNodeAtom.Type.PARALEL);
        }
        if (timeNode != null) timeNode._timeNodeContainers.add(node);
        else root = node;
        nodes.push(node);
        behaviors.push(b);
        timeNode = node;
        behavior = b;
    }

    /** Ends the node being read; its parent is read on. */
    public void endNode() {
        nodes.pop();
        behaviors.pop();
        timeNode = nodes.peek();
        behavior = behaviors.isEmpty() ? null : behaviors.peek();
    }

    private static AbstractBehaviorContainer<?> behaviorOf(String tag) {
        if ("anim".equals(tag)) return new TimeAnimateBehaviorContainer();
        if ("animClr".equals(tag)) return new TimeColorBehaviorContainer();
        if ("animEffect".equals(tag)) return new TimeEffectBehaviorContainer();
        if ("animMotion".equals(tag)) return new TimeMotionBehaviorContainer();
        if ("animRot".equals(tag)) return new TimeRotationBehaviorContainer();
        if ("animScale".equals(tag)) return new TimeScaleBehaviorContainer();
        if ("set".equals(tag)) return new TimeSetBehaviorContainer();
        if ("cmd".equals(tag)) return new TimeCommandBehaviorContainer();
        return null;
    }
}

package com.fenlerel.drawml.opc;

import java.util.ArrayList;
import java.util.List;

/**
 * The relationships of a package part.
 */
public class Relationships {
    public final List<Relationship> items = new ArrayList<Relationship>();

    public final Relationship get(String id) {
        for (Relationship r : items) {
            if (r.id != null && r.id.equals(id)) return r;
        }
        return null;
    }

    /** The target of a relationship id, or null. */
    public final String getTarget(String id) {
        Relationship r = get(id);
        return r == null ? null : r.target;
    }

    /** The target of the first relationship whose type ends with the given one, or null. */
    public final String getTargetByType(String type) {
        for (Relationship r : items) {
            if (r.type != null && r.type.endsWith(type)) return r.target;
        }
        return null;
    }
}

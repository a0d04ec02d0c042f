package org.apache.poi.hslf.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Text properties by id, with the number of characters they cover and the indent level of their
 * paragraph.
 */
public class TextProps extends HashMap<Integer, TextProp> {
    public int _charactersCovered;
    public int _level;
    /** Properties of a file that have no id here; the writer puts them back unchanged. */
    public List<org.apache.poi.hslf.model.textproperties.TextProp> debugUnused =
            new ArrayList<org.apache.poi.hslf.model.textproperties.TextProp>();

    public TextProps() {
    }

    public TextProps(int charactersCovered, int level) {
        _charactersCovered = charactersCovered;
        _level = level;
    }

    public TextProps(TextProps other) {
        super(other);
        _charactersCovered = other._charactersCovered;
        _level = other._level;
        debugUnused.addAll(other.debugUnused);
    }

    /** Puts the property under its id, replacing an earlier one. */
    public final void a(TextProp prop) {
        put(prop._propID, prop);
    }

    /** The value of a property, or def when it is not set. */
    public final Object a(int id, Object def) {
        TextProp prop = get(id);
        return prop == null ? def : prop._value;
    }
}

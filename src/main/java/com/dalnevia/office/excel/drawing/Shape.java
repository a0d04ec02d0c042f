package com.dalnevia.office.excel.drawing;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing shape of the sheet: its type, its drawing properties and whether it holds text.
 */
public class Shape extends DrawingObject {

    /** One drawing property: id, value and its flags. */
    public static final class Property {
        public final int id;
        public final int value;
        public final boolean blip;
        public final boolean complex;
        public final byte version;
        /** The data of a complex property (null when it is not kept). */
        public byte[] data;

        private Property(int id, int value, boolean blip, boolean complex, byte version) {
            this.id = id;
            this.value = value;
            this.blip = blip;
            this.complex = complex;
            this.version = version;
        }

        public static Property create(int id, int value, boolean blip, boolean complex, byte version) {
            return new Property(id, value, blip, complex, version);
        }
    }

    protected final List<Property> properties = new ArrayList<>();
    private short shapeType;
    private boolean hasText;

    public Shape() {
    }

    /** A copy of another shape's anchor, type, properties and text flag. */
    public Shape(Shape other) {
        copyFrom(other, false);
        properties.addAll(other.properties);
        shapeType = other.shapeType;
        hasText = other.hasText;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    /** Sorts the properties by id, as the drawing format keeps them. */
    public void updateProperties() {
        properties.sort((a, b) -> Integer.compare(a.id, b.id));
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void markHasText() {
        hasText = true;
    }

    public boolean hasText() {
        return hasText;
    }

    public void setShapeType(short type) {
        shapeType = type;
    }

    public short getShapeType() {
        return shapeType;
    }
}

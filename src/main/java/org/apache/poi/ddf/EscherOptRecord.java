/*
 * Parses and writes a shape's property table. fill reads as many 6-byte headers as the instance
 * gives, each an id and a 32-bit value, and takes complex data from the area after all the
 * headers, in header order. body sorts the properties by number, sets the instance to their count,
 * and writes all headers before all complex data.
 */
package org.apache.poi.ddf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * A shape's options: its properties, by number; the instance is their count.
 */
public class EscherOptRecord extends EscherRecord {
    /**
     * Property numbers whose complex data is read as an EscherArrayProperty rather than a plain
     * EscherComplexProperty.
     */
    private static final int[] ARRAYS = {325, 326, 407, 408};
    public final List<EscherProperty> properties = new ArrayList<EscherProperty>();

    public EscherOptRecord() {
        options = 3;
        recordId = (short) 0xF00B;
    }

    @Override
    protected int fill(byte[] data, int offset, int len) {
        properties.clear();
        int count = getInstance();
        int pos = offset;
        // Complex data starts after the headers of all counted properties; for example, 3
        // properties at offset 8 put it at offset 26.
        int complexPos = offset + 6 * count;
        int end = Math.min(data.length, offset + len);
        for (int i = 0; i < count && pos + 6 <= end; i++) {
            short id = LittleEndian.a(data, pos);
            int value = LittleEndian.c(data, pos + 2);
            pos += 6;
            int number = id & 0x3FFF;
            if ((id & 0x8000) != 0) {
                // The header value is the data length, clamped to what is left before end, so a
                // truncated record yields shorter data, or none, instead of an exception.
                int n = Math.max(0, Math.min(value, end - complexPos));
                byte[] c = new byte[n];
                System.arraycopy(data, complexPos, c, 0, n);
                complexPos += n;
                boolean array = false;
                for (int a : ARRAYS) array |= a == number;
                properties.add(array ? new EscherArrayProperty(id, c) : new EscherComplexProperty(id, c));
            } else if ((number & 0x3F) == 0x3F) {
                properties.add(new EscherBoolProperty(id, value));
            } else {
                properties.add(new EscherSimpleProperty(id, value));
            }
        }
        return len;
    }

    @Override
    protected byte[] body() {
        List<EscherProperty> sorted = new ArrayList<EscherProperty>(properties);
        Collections.sort(sorted, new Comparator<EscherProperty>() {
            @Override
            public int compare(EscherProperty a, EscherProperty b) {
                return a.e() - b.e();
            }
        });
        // The instance is refreshed from the property count, while the low four bits of options,
        // the version, are kept.
        options = (short) (sorted.size() << 4 | (options & 0xF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] h = new byte[6];
        for (EscherProperty p : sorted) {
            LittleEndian.a(h, 0, p.f());
            LittleEndian.c(h, 2, p.g());
            out.write(h, 0, 6);
        }
        for (EscherProperty p : sorted) {
            byte[] c = p.h();
            out.write(c, 0, c.length);
        }
        return out.toByteArray();
    }

    /** The property of a number, or null. */
    public final EscherProperty b(short number) {
        for (EscherProperty p : properties) {
            if (p.e() == number) return p;
        }
        return null;
    }

    /** Sets a property, replacing one of its number. */
    public final void a(EscherProperty property) {
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).e() == property.e()) {
                properties.set(i, property);
                return;
            }
        }
        properties.add(property);
    }
}

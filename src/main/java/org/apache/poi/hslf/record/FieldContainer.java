package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A container whose children are its fields, in a fixed order: the fields may be set or replaced
 * after reading, and what is written is what they hold then.
 */
public abstract class FieldContainer extends RecordContainer {
    protected FieldContainer(int instance, int type) {
        _header = a(instance, type);
    }

    protected FieldContainer(byte[] source, int start, int len) {
        super(source, start, len);
    }

    /** The children in writing order (nulls and lists allowed). */
    protected abstract Object[] fields();

    @Override
    public Record[] getChildRecords() {
        if (_children != null && !built()) return _children;
        List<Record> list = new ArrayList<Record>();
        for (Object o : fields()) {
            if (o instanceof Record) list.add((Record) o);
            else if (o instanceof List) {
                for (Object r : (List<?>) o) if (r instanceof Record) list.add((Record) r);
            }
        }
        return list.toArray(new Record[list.size()]);
    }

    /** Whether the children come from the fields (always, once reading has taken them). */
    protected boolean built() {
        return true;
    }

    @Override
    public int a() {
        return a(getChildRecords());
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(_header[0], _header[1], getRecordType(), getChildRecords(), out);
    }
}

/*
 * Base class for PowerPoint undo commands. It supplies an empty `release`, a reflective `toString`
 * for debugging, and the length-prefixed `writeObject`/`readObject` helpers that subclasses use in
 * `save` and `load`. A record written by `writeObject` is a 4-byte int length followed by that
 * many bytes from `SerializationUtils.serialize`, and `readObject` expects exactly that layout at
 * the current file position.
 */
package com.dalnevia.office.powerpoint.commands;

import com.fenlerel.util.SerializationUtils;
import com.dalnevia.office.undoredo.UndoCommand;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

public abstract class PowerPointUndoCommand extends UndoCommand
    implements PowerPointCommand, Externalizable
{
    private static final long serialVersionUID = 1L;

    @Override
    public void release()
    {
    }

    @Override
    public void readExternal(ObjectInput input)
    {
        // Standard `Externalizable` serialization is refused on both paths; commands persist
        // through their own `save`/`load` on a `RandomAccessFile` instead.
        throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
    }

    @Override
    public void writeExternal(ObjectOutput output)
    {
        throw new UnsupportedOperationException("Use excel custom synchronization mechanizm.");
    }

    private static String lastPart(String separator, String text)
    {
        // `separator` is a regular expression. For example, `"a.b.PasteSlideCommand"` split on
        // `"\\."` yields `"PasteSlideCommand"`. Text made only of separators splits into an empty
        // array, in which case the text is returned unchanged.
        String[] parts = text.split(separator);

        return parts.length != 0 ? parts[(parts.length - 1)] : text;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append(lastPart("\\.", getClass().getName()));
        builder.append("\n");

        // `getDeclaredFields` lists only fields declared on the concrete class, so inherited
        // fields such as those of `ShapeChangeCommand` are not printed.
        for (Field field : getClass().getDeclaredFields())
        {
            field.setAccessible(true);
            String memberName = lastPart("\\.", field.getName());
            try
            {
                Object value = field.get(this);
                String text;
                if ((value instanceof String))
                    text = (String)value;
                else if ((value instanceof String[]))
                {
                    text = "";
                    for (String item : (String[])value)
                        text = text + item + '\n';
                }
                else
                {
                    // A null field value throws here; the `Throwable` handler then prints that
                    // member as " Unknown ".
                    text = value.toString();
                }
                builder.append("    Member [").append(memberName).append("] = [").append(text).append("] \n");
            }
            catch (Throwable e)
            {
                builder.append("    Member [").append(memberName).append("] = [").append(" Unknown ").append("] \n");
            }
        }

        return builder.toString();
    }

    protected static void writeObject(RandomAccessFile file, Object object)
            throws IOException {
        byte[] bytes = SerializationUtils.serialize(object);
        // The length goes first so `readObject` knows how many bytes to allocate before
        // deserializing.
        file.writeInt(bytes.length);
        file.write(bytes);
    }

    protected static Object readObject(RandomAccessFile file) throws IOException {
        int length = file.readInt();
        byte[] bytes = new byte[length];
        file.read(bytes);
        return SerializationUtils.deserialize(bytes);
    }
}

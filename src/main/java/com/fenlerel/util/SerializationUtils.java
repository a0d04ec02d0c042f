/*
 * Turns an object graph into bytes with Java serialization and back, through in-memory streams.
 * Bytes from serialize are what deserialize reads, and a value that cannot be serialized fails
 * with an IOException.
 */
package com.fenlerel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Objects to bytes and back with Java serialization. */
public final class SerializationUtils
{
    private SerializationUtils()
    {
    }

    public static byte[] serialize(Object object) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream's buffered data into the byte array; reading the bytes
        // before this would miss data.
        out.close();
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] bytes) throws IOException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try
        {
            return in.readObject();
        }
        catch (ClassNotFoundException e)
        {
            // A class missing on the reading side becomes an IOException, so callers handle one
            // exception type.
            throw new IOException(e);
        }
        finally
        {
            // Runs whether reading succeeds or fails.
            in.close();
        }
    }
}

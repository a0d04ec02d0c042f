package com.fenlerel.office.common.nativecode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Part of the stand-in for the word processor's native engine (see wordbe_androidJNI): the
 * engine's objects live in the JVM and the wrappers' pointers are handles into this table. A
 * handle stays valid until it is freed; an object has one handle at a time, so a wrapper borrowed
 * twice (a vector's element) points at the same object. Native vectors are ArrayLists.
 */
public final class NativeHeap
{
    /** Makes an element of a vector built with a size, as a C++ default constructor would. */
    public interface Factory
    {
        Object create();
    }

    private static final HashMap<Long, Object> objects = new HashMap<Long, Object>();
    private static final IdentityHashMap<Object, Long> handles = new IdentityHashMap<Object, Long>();
    private static long next = 1;

    private NativeHeap()
    {
    }

    /** The handle of the object, 0 for null; an object not known yet gets a new one. */
    public static synchronized long handle(Object object)
    {
        if (object == null)
            return 0;
        Long handle = handles.get(object);
        if (handle == null) {
            handle = next++;
            handles.put(object, handle);
            objects.put(handle, object);
        }
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(long handle)
    {
        return (T) objects.get(handle);
    }

    /** Forgets the handle; the object lives on where the engine still holds it. */
    public static synchronized void free(long handle)
    {
        Object object = objects.remove(handle);
        if (object != null)
            handles.remove(object);
    }

    public static long newVector(long size, Factory factory)
    {
        ArrayList<Object> list = new ArrayList<Object>((int) size);
        for (long i = 0; i < size; i++)
            list.add(factory.create());
        return handle(list);
    }

    public static List<Object> vector(long handle)
    {
        return NativeHeap.<List<Object>>get(handle);
    }

    public static long size(long vector)
    {
        return vector(vector).size();
    }

    public static void reserve(long vector, long size)
    {
        List<Object> list = vector(vector);
        if (list instanceof ArrayList)
            ((ArrayList<Object>) list).ensureCapacity((int) size);
    }

    /** Adds the element an element handle points at. */
    public static void addElement(long vector, long element)
    {
        vector(vector).add(get(element));
    }

    /** A handle on the vector's element (borrowed: the vector keeps it). */
    public static long getElement(long vector, int index)
    {
        return handle(vector(vector).get(index));
    }

    public static void setElement(long vector, int index, long element)
    {
        vector(vector).set(index, get(element));
    }

    public static final Factory OPAQUE = new Factory()
    {
        @Override
        public Object create()
        {
            return new Object();
        }
    };
}

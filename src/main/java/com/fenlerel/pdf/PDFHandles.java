package com.fenlerel.pdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's handle table. The wrappers that the first commit wrote around native objects carry
 * a long handle; here a handle names a Java object of the engine (a document, a form field, a
 * certificate, ...). One object keeps one handle; objects registered for a document are dropped
 * when that document closes.
 */
public final class PDFHandles {

    private static final Map<Long, Object> objects = new HashMap<Long, Object>();
    private static final Map<Object, Long> handles = new IdentityHashMap<Object, Long>();
    private static final Map<Object, List<Long>> owned = new IdentityHashMap<Object, List<Long>>();
    private static long nextHandle = 1;

    private PDFHandles() {
    }

    /**
     * Returns the object's handle, registering it on first use; 0 for null. With an owner, the
     * handle is dropped by release(owner).
     */
    public static synchronized long handleOf(Object owner, Object object) {
        if (object == null)
            return 0;
        Long h = handles.get(object);
        if (h == null) {
            h = nextHandle++;
            handles.put(object, h);
            objects.put(h, object);
            if (owner != null) {
                List<Long> list = owned.get(owner);
                if (list == null)
                    owned.put(owner, list = new ArrayList<Long>());
                list.add(h);
            }
        }
        return h;
    }

    public static synchronized Object get(long handle) {
        return objects.get(handle);
    }

    /**
     * The object behind the handle if it is of the given type, else null.
     */
    public static <T> T get(long handle, Class<T> type) {
        Object o = get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /**
     * Drops the object's own handle and every handle registered with it as owner.
     */
    public static synchronized void release(Object object) {
        List<Long> list = owned.remove(object);
        if (list != null)
            for (Long h : list)
                handles.remove(objects.remove(h));
        Long h = handles.remove(object);
        if (h != null)
            objects.remove(h);
    }
}

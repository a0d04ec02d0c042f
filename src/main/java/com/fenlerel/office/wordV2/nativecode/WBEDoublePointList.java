/*
 * Wraps a native list whose elements are WBEPointList objects, so it holds a list of point lists.
 * Each operation forwards swigCPtr together with this to a wordbe_androidJNI call. The (cPtr,
 * cMemOwn) constructor wraps an existing native pointer, while the other constructors allocate a
 * new native list that this wrapper owns. delete, called directly or from finalize, frees the
 * native list only when it is owned, then zeroes the pointer.
 */
package com.fenlerel.office.wordV2.nativecode;

public class WBEDoublePointList {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public WBEDoublePointList(long cPtr, boolean cMemOwn)
    {
        this.swigCMemOwn = cMemOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(WBEDoublePointList list)
    {
        // A null wrapper maps to 0L, so add or set with a null point list hands the native side a
        // 0 pointer instead of throwing.
        if (list == null)
            return 0L;
        return list.swigCPtr;
    }

    protected void finalize()
    {
        delete();
    }

    public synchronized void delete()
    {
        if (this.swigCPtr != 0L)
        {
            if (this.swigCMemOwn)
            {
                // Ownership is cleared before the native free, so a later delete or the finalizer
                // never frees the same list twice.
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_WBEDoublePointList(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public WBEDoublePointList()
    {
        this(wordbe_androidJNI.new_WBEDoublePointList__SWIG_0(), true);
    }

    public WBEDoublePointList(long count)
    {
        this(wordbe_androidJNI.new_WBEDoublePointList__SWIG_1(count), true);
    }

    public long size()
    {
        return wordbe_androidJNI.WBEDoublePointList_size(this.swigCPtr, this);
    }

    public long capacity()
    {
        return wordbe_androidJNI.WBEDoublePointList_capacity(this.swigCPtr, this);
    }

    public void reserve(long count)
    {
        wordbe_androidJNI.WBEDoublePointList_reserve(this.swigCPtr, this, count);
    }

    public boolean isEmpty()
    {
        return wordbe_androidJNI.WBEDoublePointList_isEmpty(this.swigCPtr, this);
    }

    public void clear()
    {
        wordbe_androidJNI.WBEDoublePointList_clear(this.swigCPtr, this);
    }

    public void add(WBEPointList pointList)
    {
        wordbe_androidJNI.WBEDoublePointList_add(this.swigCPtr, this, WBEPointList.getCPtr(pointList), pointList);
    }

    public WBEPointList get(int index)
    {
        // The element wrapper is built with cMemOwn false, so deleting or finalizing it only
        // zeroes its own pointer.
        return new WBEPointList(wordbe_androidJNI.WBEDoublePointList_get(this.swigCPtr, this, index), false);
    }

    public void set(int index, WBEPointList pointList)
    {
        wordbe_androidJNI.WBEDoublePointList_set(this.swigCPtr, this, index, WBEPointList.getCPtr(pointList), pointList);
    }
}

/*
 * Wraps a native list of WBEPoint elements, and forwards every operation as a wordbe_androidJNI
 * call with swigCPtr and this. The no-argument and count constructors allocate a native list and
 * mark it owned. The (cPtr, cMemOwn) constructor wraps a pointer, and cMemOwn decides whether
 * delete frees it. delete is synchronized and performs at most one native free per wrapper.
 */
package com.fenlerel.office.wordV2.nativecode;

public class WBEPointList {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public WBEPointList(long cPtr, boolean cMemOwn)
    {
        this.swigCMemOwn = cMemOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(WBEPointList list)
    {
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
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_WBEPointList(this.swigCPtr);
            }
            // The pointer is zeroed even for a wrapper that does not own it, so after delete
            // getCPtr returns 0L.
            this.swigCPtr = 0L;
        }
    }

    public WBEPointList()
    {
        this(wordbe_androidJNI.new_WBEPointList__SWIG_0(), true);
    }

    public WBEPointList(long count)
    {
        this(wordbe_androidJNI.new_WBEPointList__SWIG_1(count), true);
    }

    public long size()
    {
        return wordbe_androidJNI.WBEPointList_size(this.swigCPtr, this);
    }

    public long capacity()
    {
        return wordbe_androidJNI.WBEPointList_capacity(this.swigCPtr, this);
    }

    public void reserve(long count)
    {
        wordbe_androidJNI.WBEPointList_reserve(this.swigCPtr, this, count);
    }

    public boolean isEmpty()
    {
        return wordbe_androidJNI.WBEPointList_isEmpty(this.swigCPtr, this);
    }

    public void clear()
    {
        wordbe_androidJNI.WBEPointList_clear(this.swigCPtr, this);
    }

    public void add(WBEPoint point)
    {
        // WBEPoint.getCPtr turns a null point into 0L, and this call leaves the point wrapper's
        // own ownership flag unchanged.
        wordbe_androidJNI.WBEPointList_add(this.swigCPtr, this, WBEPoint.getCPtr(point), point);
    }

    public WBEPoint get(int index)
    {
        // Built with cMemOwn false, so this wrapper never frees the element, whether it is deleted
        // or finalized.
        return new WBEPoint(wordbe_androidJNI.WBEPointList_get(this.swigCPtr, this, index), false);
    }

    public void set(int index, WBEPoint point)
    {
        wordbe_androidJNI.WBEPointList_set(this.swigCPtr, this, index, WBEPoint.getCPtr(point), point);
    }
}

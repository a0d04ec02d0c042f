/*
 * Wraps a native list of WatermarkData entries, and routes each size, capacity, reserve, add, get
 * and set call through wordbe_androidJNI with swigCPtr and this. The no-argument and count
 * constructors allocate a native list that this wrapper owns. The (cPtr, cMemOwn) constructor
 * wraps an existing pointer. delete, called directly or by finalize, frees the list only when
 * owned.
 */
package com.fenlerel.office.wordV2.nativecode;

public class WatermarkDataVector {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public WatermarkDataVector(long cPtr, boolean cMemOwn)
    {
        this.swigCMemOwn = cMemOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(WatermarkDataVector vector)
    {
        // Returns 0L for null, so callers can pass a missing vector without a null check.
        if (vector == null)
            return 0L;
        return vector.swigCPtr;
    }

    protected void finalize()
    {
        delete();
    }

    public synchronized void delete()
    {
        if (this.swigCPtr != 0L)
        {
            // A wrapper that does not own its pointer skips the native free but still has its
            // pointer cleared below.
            if (this.swigCMemOwn)
            {
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_WatermarkDataVector(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public WatermarkDataVector()
    {
        this(wordbe_androidJNI.new_WatermarkDataVector__SWIG_0(), true);
    }

    public WatermarkDataVector(long count)
    {
        this(wordbe_androidJNI.new_WatermarkDataVector__SWIG_1(count), true);
    }

    public long size()
    {
        return wordbe_androidJNI.WatermarkDataVector_size(this.swigCPtr, this);
    }

    public long capacity()
    {
        return wordbe_androidJNI.WatermarkDataVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long count)
    {
        wordbe_androidJNI.WatermarkDataVector_reserve(this.swigCPtr, this, count);
    }

    public boolean isEmpty()
    {
        return wordbe_androidJNI.WatermarkDataVector_isEmpty(this.swigCPtr, this);
    }

    public void clear()
    {
        wordbe_androidJNI.WatermarkDataVector_clear(this.swigCPtr, this);
    }

    public void add(WatermarkData data)
    {
        wordbe_androidJNI.WatermarkDataVector_add(this.swigCPtr, this, WatermarkData.getCPtr(data), data);
    }

    public WatermarkData get(int index)
    {
        // The entry wrapper has cMemOwn false, so its delete never frees the native entry.
        return new WatermarkData(wordbe_androidJNI.WatermarkDataVector_get(this.swigCPtr, this, index), false);
    }

    public void set(int index, WatermarkData data)
    {
        // The entry goes in as its pointer, or 0L for null, together with its Java reference.
        wordbe_androidJNI.WatermarkDataVector_set(this.swigCPtr, this, index, WatermarkData.getCPtr(data), data);
    }
}

/*
 * Wraps a native list of WBEWebTileInfo items, and routes each query and update through
 * wordbe_androidJNI with swigCPtr and this. The no-argument and count constructors allocate an
 * owned native list. The (cPtr, cMemOwn) constructor wraps an existing pointer with the given
 * ownership. delete is synchronized and idempotent: it frees only when owned, and it zeroes the
 * pointer every time it runs with a nonzero pointer.
 */
package com.fenlerel.office.wordV2.nativecode;

public class WebTilesVector {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public WebTilesVector(long cPtr, boolean cMemOwn)
    {
        this.swigCMemOwn = cMemOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(WebTilesVector vector)
    {
        if (vector == null)
            return 0L;
        // Null maps to 0L, which is also what a deleted wrapper holds.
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
            if (this.swigCMemOwn)
            {
                // Clearing the flag first means a later finalize after an explicit delete cannot
                // free the list again.
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_WebTilesVector(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public WebTilesVector()
    {
        this(wordbe_androidJNI.new_WebTilesVector__SWIG_0(), true);
    }

    public WebTilesVector(long count)
    {
        this(wordbe_androidJNI.new_WebTilesVector__SWIG_1(count), true);
    }

    public long size()
    {
        return wordbe_androidJNI.WebTilesVector_size(this.swigCPtr, this);
    }

    public long capacity()
    {
        return wordbe_androidJNI.WebTilesVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long count)
    {
        wordbe_androidJNI.WebTilesVector_reserve(this.swigCPtr, this, count);
    }

    public boolean isEmpty()
    {
        return wordbe_androidJNI.WebTilesVector_isEmpty(this.swigCPtr, this);
    }

    public void clear()
    {
        wordbe_androidJNI.WebTilesVector_clear(this.swigCPtr, this);
    }

    public void add(WBEWebTileInfo tileInfo)
    {
        wordbe_androidJNI.WebTilesVector_add(this.swigCPtr, this, WBEWebTileInfo.getCPtr(tileInfo), tileInfo);
    }

    public WBEWebTileInfo get(int index)
    {
        // The tile wrapper is built with cMemOwn false, so deleting or finalizing it frees nothing
        // native.
        return new WBEWebTileInfo(wordbe_androidJNI.WebTilesVector_get(this.swigCPtr, this, index), false);
    }

    public void set(int index, WBEWebTileInfo tileInfo)
    {
        // A null tileInfo is sent as the 0L pointer from WBEWebTileInfo.getCPtr.
        wordbe_androidJNI.WebTilesVector_set(this.swigCPtr, this, index, WBEWebTileInfo.getCPtr(tileInfo), tileInfo);
    }
}

/*
 * Wraps a native width and height pair, read back as floats through w and h. The float, empty and
 * copy constructors each wrap a new pointer marked as owned. delete frees that pointer once and
 * then zeroes it.
 */
package com.fenlerel.office.wordV2.nativecode;

public class WBESize {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    public WBESize(long cPtr, boolean cMemOwn)
    {
        this.swigCMemOwn = cMemOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(WBESize size)
    {
        if (size == null)
            return 0L;
        return size.swigCPtr;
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
                wordbe_androidJNI.delete_WBESize(this.swigCPtr);
            }
            this.swigCPtr = 0L;
        }
    }

    public WBESize(float width, float height)
    {
        this(wordbe_androidJNI.new_WBESize__SWIG_0(width, height), true);
    }

    public WBESize()
    {
        this(wordbe_androidJNI.new_WBESize__SWIG_1(), true);
    }

    public WBESize(WBESize other)
    {
        // A null other reaches the native constructor as the 0L pointer, passed along with the
        // null reference.
        this(wordbe_androidJNI.new_WBESize__SWIG_2(getCPtr(other), other), true);
    }

    public float w()
    {
        // Reads through swigCPtr, which is 0L once delete has run.
        return wordbe_androidJNI.WBESize_w(this.swigCPtr, this);
    }

    public float h()
    {
        return wordbe_androidJNI.WBESize_h(this.swigCPtr, this);
    }
}

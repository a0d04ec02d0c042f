/*
 * Wraps a native growable sequence of Segment elements, driving it through wordbe_androidJNI calls
 * that carry the held pointer and this wrapper. The sequence reports its size and capacity as long
 * and takes int indexes. Its constructors without a pointer own the new native vector, while
 * delete frees only owned vectors and zeroes the pointer either way.
 */
package com.fenlerel.office.wordV2.nativecode;

public class SegmentVector {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    /**
     * Wraps a pointer from elsewhere; cMemoryOwn decides whether delete frees it.
     */
    public SegmentVector(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(SegmentVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so finalize and an explicit call cannot free the vector twice.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_SegmentVector(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public SegmentVector() {
        this(wordbe_androidJNI.new_SegmentVector__SWIG_0(), true);
    }

    /**
     * Creates a native vector from count n, owned by this wrapper.
     */
    public SegmentVector(long n) {
        this(wordbe_androidJNI.new_SegmentVector__SWIG_1(n), true);
    }

    public long size() {
        return wordbe_androidJNI.SegmentVector_size(this.swigCPtr, this);
    }

    public long capacity() {
        return wordbe_androidJNI.SegmentVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long n) {
        wordbe_androidJNI.SegmentVector_reserve(this.swigCPtr, this, n);
    }

    public boolean isEmpty() {
        return wordbe_androidJNI.SegmentVector_isEmpty(this.swigCPtr, this);
    }

    public void clear() {
        wordbe_androidJNI.SegmentVector_clear(this.swigCPtr, this);
    }

    /**
     * A null Segment is sent as pointer 0 through getCPtr.
     */
    public void add(Segment x) {
        wordbe_androidJNI.SegmentVector_add(this.swigCPtr, this, Segment.getCPtr(x), x);
    }

    public Segment get(int i) {
        // Pointer 0 yields null. Otherwise the new Segment wrapper does not own the pointer;
        // the vector keeps ownership of the element memory.
        long cPtr = wordbe_androidJNI.SegmentVector_get(this.swigCPtr, this, i);
        return cPtr == 0 ? null : new Segment(cPtr, false);
    }

    /**
     * Replaces slot i in native code with the pointer of val, or 0 for null.
     */
    public void set(int i, Segment val) {
        wordbe_androidJNI.SegmentVector_set(this.swigCPtr, this, i, Segment.getCPtr(val), val);
    }
}

/*
 * Wraps a native growable sequence of SegmentPath elements behind a raw pointer, with every size,
 * capacity and element call forwarded to wordbe_androidJNI along with this wrapper. Counts are
 * long and indexes are int. Ownership follows swigCMemOwn: the two public constructors create
 * owned vectors, and wrappers from get never own their element.
 */
package com.fenlerel.office.wordV2.nativecode;

public class SegmentPathVector {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    /**
     * Can wrap a borrowed native vector; pass false so delete leaves it alone.
     */
    public SegmentPathVector(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(SegmentPathVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Synchronized. The ownership flag is cleared before the native free, and the pointer is then
     * zeroed so later calls pass 0.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_SegmentPathVector(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public SegmentPathVector() {
        this(wordbe_androidJNI.new_SegmentPathVector__SWIG_0(), true);
    }

    /**
     * Creates an owned native vector from count n.
     */
    public SegmentPathVector(long n) {
        this(wordbe_androidJNI.new_SegmentPathVector__SWIG_1(n), true);
    }

    public long size() {
        return wordbe_androidJNI.SegmentPathVector_size(this.swigCPtr, this);
    }

    public long capacity() {
        return wordbe_androidJNI.SegmentPathVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long n) {
        wordbe_androidJNI.SegmentPathVector_reserve(this.swigCPtr, this, n);
    }

    public boolean isEmpty() {
        return wordbe_androidJNI.SegmentPathVector_isEmpty(this.swigCPtr, this);
    }

    public void clear() {
        wordbe_androidJNI.SegmentPathVector_clear(this.swigCPtr, this);
    }

    /**
     * Passes the element pointer plus its wrapper; a null element passes 0.
     */
    public void add(SegmentPath x) {
        wordbe_androidJNI.SegmentPathVector_add(this.swigCPtr, this, SegmentPath.getCPtr(x), x);
    }

    public SegmentPath get(int i) {
        // Pointer 0 from native becomes null. Any other pointer is wrapped as not owned, so the
        // vector alone frees it, like Column from the column vector.
        long cPtr = wordbe_androidJNI.SegmentPathVector_get(this.swigCPtr, this, i);
        return cPtr == 0 ? null : new SegmentPath(cPtr, false);
    }

    /**
     * Stores val at index i through native code, using getCPtr so a null val sends 0.
     */
    public void set(int i, SegmentPath val) {
        wordbe_androidJNI.SegmentPathVector_set(this.swigCPtr, this, i, SegmentPath.getCPtr(val), val);
    }
}

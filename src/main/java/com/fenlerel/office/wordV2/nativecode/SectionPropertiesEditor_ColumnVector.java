/*
 * Wraps a native growable sequence of SectionPropertiesEditor.Column elements, forwarding every
 * sizing, capacity and element operation to wordbe_androidJNI on the held pointer. Sizes,
 * capacities and counts cross as long, while element indexes are int. The Column wrappers returned
 * by get do not own their memory, so deleting them never frees storage that belongs to the vector.
 */
package com.fenlerel.office.wordV2.nativecode;

import com.fenlerel.office.wordV2.nativecode.SectionPropertiesEditor.Column;

public class SectionPropertiesEditor_ColumnVector {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    /**
     * Wraps an existing native vector. With cMemoryOwn false, delete only clears the pointer.
     */
    public SectionPropertiesEditor_ColumnVector(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(SectionPropertiesEditor_ColumnVector obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Synchronized; the owning flag is cleared first so the native vector is freed once.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                wordbe_androidJNI.delete_SectionPropertiesEditor_ColumnVector(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public SectionPropertiesEditor_ColumnVector() {
        this(wordbe_androidJNI.new_SectionPropertiesEditor_ColumnVector__SWIG_0(), true);
    }

    /**
     * Builds a native vector from count n and owns it.
     */
    public SectionPropertiesEditor_ColumnVector(long n) {
        this(wordbe_androidJNI.new_SectionPropertiesEditor_ColumnVector__SWIG_1(n), true);
    }

    public long size() {
        return wordbe_androidJNI.SectionPropertiesEditor_ColumnVector_size(this.swigCPtr, this);
    }

    public long capacity() {
        return wordbe_androidJNI.SectionPropertiesEditor_ColumnVector_capacity(this.swigCPtr, this);
    }

    public void reserve(long n) {
        wordbe_androidJNI.SectionPropertiesEditor_ColumnVector_reserve(this.swigCPtr, this, n);
    }

    public boolean isEmpty() {
        return wordbe_androidJNI.SectionPropertiesEditor_ColumnVector_isEmpty(this.swigCPtr, this);
    }

    public void clear() {
        wordbe_androidJNI.SectionPropertiesEditor_ColumnVector_clear(this.swigCPtr, this);
    }

    /**
     * Sends both the Column pointer and its wrapper. A null Column becomes pointer 0 through
     * getCPtr.
     */
    public void add(Column x) {
        wordbe_androidJNI.SectionPropertiesEditor_ColumnVector_add(this.swigCPtr, this, Column.getCPtr(x), x);
    }

    /**
     * Wraps the returned pointer with cMemoryOwn false and no zero check, so the result is never
     * null, and its delete only clears its own pointer.
     */
    public Column get(int i) {
        return new Column(wordbe_androidJNI.SectionPropertiesEditor_ColumnVector_get(this.swigCPtr, this, i), false);
    }

    /**
     * Sends the pointer of val for slot i; a null val sends 0.
     */
    public void set(int i, Column val) {
        wordbe_androidJNI.SectionPropertiesEditor_ColumnVector_set(this.swigCPtr, this, i, Column.getCPtr(val), val);
    }
}

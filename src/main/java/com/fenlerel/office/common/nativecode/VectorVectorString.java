/*
 * Wraps a native vector whose elements are themselves string vectors, exposed as StringVector
 * wrappers. Every operation forwards the address in swigCPtr to officeCommonJNI. Vectors from the
 * public no-argument or size constructors are owned and freed by delete, which finalize calls.
 */
package com.fenlerel.office.common.nativecode;

public class VectorVectorString {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  public VectorVectorString(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  public static long getCPtr(VectorVectorString obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  /**
   * Ownership is dropped before the native free and the address is zeroed after it, so later
   * calls, including the one from finalize, skip both steps.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        officeCommonJNI.delete_VectorVectorString(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  public VectorVectorString() {
    this(officeCommonJNI.new_VectorVectorString__SWIG_0(), true);
  }
  public VectorVectorString(long size) {
    this(officeCommonJNI.new_VectorVectorString__SWIG_1(size), true);
  }
  public long size() {
    return officeCommonJNI.VectorVectorString_size(swigCPtr, this);
  }
  public long capacity() {
    return officeCommonJNI.VectorVectorString_capacity(swigCPtr, this);
  }
  public void reserve(long number) {
    officeCommonJNI.VectorVectorString_reserve(swigCPtr, this, number);
  }
  public boolean isEmpty() {
    return officeCommonJNI.VectorVectorString_isEmpty(swigCPtr, this);
  }
  public void clear() {
    officeCommonJNI.VectorVectorString_clear(swigCPtr, this);
  }
  public void add(StringVector x) {
    // The inner vector is passed both by native address and as an object, so it stays reachable
    // until the native call returns.
    officeCommonJNI.VectorVectorString_add(swigCPtr, this, StringVector.getCPtr(x), x);
  }
  public StringVector get(int i) {
    // The StringVector returned is built with cMemoryOwn false, so it frees nothing when collected
    // and must not outlive this outer vector.
    return new StringVector(officeCommonJNI.VectorVectorString_get(swigCPtr, this, i), false);
  }
  public void set(int i, StringVector val) {
    officeCommonJNI.VectorVectorString_set(swigCPtr, this, i, StringVector.getCPtr(val), val);
  }
}

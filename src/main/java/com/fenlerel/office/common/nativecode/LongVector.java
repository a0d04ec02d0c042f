/*
 * Wraps a native vector of integers reached through the address in swigCPtr, and each method
 * forwards that address and this wrapper to officeCommonJNI. Whether delete, called directly or
 * from finalize, frees the native storage depends on swigCMemOwn. The public no-argument and size
 * constructors set it true.
 */
package com.fenlerel.office.common.nativecode;

public class LongVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  /**
   * Adopts an existing native address; pass cMemoryOwn false when something else frees that
   * storage.
   */
  public LongVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  public static long getCPtr(LongVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  /**
   * Ownership is cleared before the native free and the address is zeroed afterwards, so a second
   * call, including the one from finalize, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        officeCommonJNI.delete_LongVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  public LongVector() {
    this(officeCommonJNI.new_LongVector__SWIG_0(), true);
  }
  public LongVector(long size) {
    this(officeCommonJNI.new_LongVector__SWIG_1(size), true);
  }
  public long size() {
    return officeCommonJNI.LongVector_size(swigCPtr, this);
  }
  public long capacity() {
    return officeCommonJNI.LongVector_capacity(swigCPtr, this);
  }
  public void reserve(long number) {
    officeCommonJNI.LongVector_reserve(swigCPtr, this, number);
  }
  public boolean isEmpty() {
    return officeCommonJNI.LongVector_isEmpty(swigCPtr, this);
  }
  public void clear() {
    officeCommonJNI.LongVector_clear(swigCPtr, this);
  }
  public void add(int x) {
    officeCommonJNI.LongVector_add(swigCPtr, this, x);
  }
  public int get(int i) {
    return officeCommonJNI.LongVector_get(swigCPtr, this, i);
  }
  public void set(int i, int val) {
    officeCommonJNI.LongVector_set(swigCPtr, this, i, val);
  }
}

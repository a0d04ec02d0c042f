/*
 * Wraps a native vector of Range elements, keeping only its address in swigCPtr and forwarding
 * every operation to officeCommonJNI with that address. Instances from the public no-argument or
 * size constructors own the vector and free it in delete, which finalize also calls.
 */
package com.fenlerel.office.common.nativecode;

public class RangesVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  public RangesVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  /**
   * Yields 0 for a null wrapper instead of throwing, the same zero that delete leaves in swigCPtr.
   */
  public static long getCPtr(RangesVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  protected void finalize() {
    delete();
  }
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        officeCommonJNI.delete_RangesVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  public RangesVector() {
    this(officeCommonJNI.new_RangesVector__SWIG_0(), true);
  }
  public RangesVector(long size) {
    this(officeCommonJNI.new_RangesVector__SWIG_1(size), true);
  }
  public long size() {
    return officeCommonJNI.RangesVector_size(swigCPtr, this);
  }
  public long capacity() {
    return officeCommonJNI.RangesVector_capacity(swigCPtr, this);
  }
  public void reserve(long number) {
    officeCommonJNI.RangesVector_reserve(swigCPtr, this, number);
  }
  public boolean isEmpty() {
    return officeCommonJNI.RangesVector_isEmpty(swigCPtr, this);
  }
  public void clear() {
    officeCommonJNI.RangesVector_clear(swigCPtr, this);
  }
  public void add(Range x) {
    officeCommonJNI.RangesVector_add(swigCPtr, this, Range.getCPtr(x), x);
  }
  /**
   * The returned Range does not own its native element, so it frees nothing when collected and
   * relies on this vector staying alive.
   */
  public Range get(int i) {
    return new Range(officeCommonJNI.RangesVector_get(swigCPtr, this, i), false);
  }
  public void set(int i, Range val) {
    officeCommonJNI.RangesVector_set(swigCPtr, this, i, Range.getCPtr(val), val);
  }
}

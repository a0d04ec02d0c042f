/*
 * Java handle on a native list of WBETileInfo records, driven through wordbe_androidJNI with the
 * address in swigCPtr and freed by delete() only when swigCMemOwn is set.
 */
package com.fenlerel.office.wordV2.nativecode;

public class TilesVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * Adopts an existing native address; cMemoryOwn true hands this wrapper the duty to free it.
   */
  public TilesVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(TilesVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete() when collected, so an owned list not deleted explicitly is freed at collection
   * time instead.
   */
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_TilesVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TilesVector() {
    this(wordbe_androidJNI.new_TilesVector__SWIG_0(), true);
  }

  public TilesVector(long n) {
    this(wordbe_androidJNI.new_TilesVector__SWIG_1(n), true);
  }

  public long size() {
    return wordbe_androidJNI.TilesVector_size(swigCPtr, this);
  }

  public long capacity() {
    return wordbe_androidJNI.TilesVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    wordbe_androidJNI.TilesVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return wordbe_androidJNI.TilesVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    wordbe_androidJNI.TilesVector_clear(swigCPtr, this);
  }

  public void add(WBETileInfo value) {
    wordbe_androidJNI.TilesVector_add(swigCPtr, this, WBETileInfo.getCPtr(value), value);
  }

  /**
   * Non-owning wrapper around the entry; a zero address from native code still yields an object,
   * not null.
   */
  public WBETileInfo get(int index) {
    return new WBETileInfo(wordbe_androidJNI.TilesVector_get(swigCPtr, this, index), false);
  }

  public void set(int index, WBETileInfo val) {
    wordbe_androidJNI.TilesVector_set(swigCPtr, this, index, WBETileInfo.getCPtr(val), val);
  }

}

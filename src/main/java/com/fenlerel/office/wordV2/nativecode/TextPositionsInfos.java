/*
 * Java handle on a native list of TextPositionInfo entries; every list operation forwards swigCPtr
 * and this wrapper to wordbe_androidJNI, and nothing is cached on the Java side. Both constructors
 * that take no pointer create a list this wrapper owns and must free.
 */
package com.fenlerel.office.wordV2.nativecode;

public class TextPositionsInfos {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TextPositionsInfos(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(TextPositionsInfos obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native list only while swigCMemOwn is true, then sets swigCPtr to 0 in every case,
   * so calls made after delete() pass a zero address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_TextPositionsInfos(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public TextPositionsInfos() {
    this(wordbe_androidJNI.new_TextPositionsInfos__SWIG_0(), true);
  }

  public TextPositionsInfos(long n) {
    this(wordbe_androidJNI.new_TextPositionsInfos__SWIG_1(n), true);
  }

  public long size() {
    return wordbe_androidJNI.TextPositionsInfos_size(swigCPtr, this);
  }

  public long capacity() {
    return wordbe_androidJNI.TextPositionsInfos_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    wordbe_androidJNI.TextPositionsInfos_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return wordbe_androidJNI.TextPositionsInfos_isEmpty(swigCPtr, this);
  }

  public void clear() {
    wordbe_androidJNI.TextPositionsInfos_clear(swigCPtr, this);
  }

  public void add(TextPositionInfo value) {
    wordbe_androidJNI.TextPositionsInfos_add(swigCPtr, this, TextPositionInfo.getCPtr(value), value);
  }

  /**
   * The element wrapper is built with ownership false, so its delete() leaves the entry to this
   * list.
   */
  public TextPositionInfo get(int index) {
    return new TextPositionInfo(wordbe_androidJNI.TextPositionsInfos_get(swigCPtr, this, index), false);
  }

  public void set(int index, TextPositionInfo val) {
    wordbe_androidJNI.TextPositionsInfos_set(swigCPtr, this, index, TextPositionInfo.getCPtr(val), val);
  }

}

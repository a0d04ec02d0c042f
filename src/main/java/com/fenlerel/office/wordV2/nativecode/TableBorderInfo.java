package com.fenlerel.office.wordV2.nativecode;

/**
 * Native description of a table border, an element of TableBorderInfoVector.
 */
public class TableBorderInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public TableBorderInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(TableBorderInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}

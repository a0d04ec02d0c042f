package com.fenlerel.office.wordV2.nativecode;

/**
 * The native editor of a section's properties; here only its column type, the element of
 * SectionPropertiesEditor_ColumnVector.
 */
public class SectionPropertiesEditor {

  /** A native text column of a section. */
  public static class Column {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    public Column(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    public static long getCPtr(Column obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }
  }
}

package com.fenlerel.office.wordV2.nativecode;

/**
 * A native change of an auto-correct rule, an element of AutoCorrectRuleUpdateInfoVector.
 */
public class AutoCorrectRuleUpdateInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public AutoCorrectRuleUpdateInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(AutoCorrectRuleUpdateInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}

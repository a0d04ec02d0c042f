package com.fenlerel.office.wordV2.nativecode;

/**
 * A tile's native bitmap and the android.graphics.Bitmap that shows it; sync() copies the native pixels into the Java bitmap.
 */
public class JavaBitmap {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public JavaBitmap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(JavaBitmap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        wordbe_androidJNI.delete_JavaBitmap(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Object getJavaBitmap() {
    return wordbe_androidJNI.JavaBitmap_getJavaBitmap(swigCPtr, this);
  }

  public void sync() {
    wordbe_androidJNI.JavaBitmap_sync(swigCPtr, this);
  }
}

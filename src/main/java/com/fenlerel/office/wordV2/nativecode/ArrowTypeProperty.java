/*
 * Holds the address of a native property object and forwards each query and update to a matching
 * static method of wordbe_androidJNI. The no-argument constructor allocates and owns a native
 * object, while the two-argument one adopts an address with the given ownership. delete, which
 * finalize also runs, releases owned memory at most once.
 */
package com.fenlerel.office.wordV2.nativecode;

public class ArrowTypeProperty {
	/**
	 * Native address, which is 0 once deleted or when the wrapper holds nothing; transient, so it
	 * is never serialized.
	 */
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	public ArrowTypeProperty(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public static long getCPtr(ArrowTypeProperty obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				// Cleared before the native free so a later delete or finalize cannot free the
				// same object twice.
				swigCMemOwn = false;
				wordbe_androidJNI.delete_ArrowTypeProperty(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public boolean hasInitialValue() {
		// Passing this keeps the wrapper reachable during the native call, so finalize cannot free
		// the object mid-call.
		return wordbe_androidJNI.ArrowTypeProperty_hasInitialValue(swigCPtr,
				this);
	}

	public int initialValue() {
		return wordbe_androidJNI.ArrowTypeProperty_initialValue(swigCPtr, this);
	}

	public boolean isChanged() {
		return wordbe_androidJNI.ArrowTypeProperty_isChanged(swigCPtr, this);
	}

	public boolean isChecked() {
		return wordbe_androidJNI.ArrowTypeProperty_isChecked(swigCPtr, this);
	}

	public boolean hasValue() {
		return wordbe_androidJNI.ArrowTypeProperty_hasValue(swigCPtr, this);
	}

	public int value() {
		return wordbe_androidJNI.ArrowTypeProperty_value(swigCPtr, this);
	}

	public void setValue(int nNewVal) {
		wordbe_androidJNI.ArrowTypeProperty_setValue(swigCPtr, this, nNewVal);
	}

	public void toggleValue(boolean bValue) {
		wordbe_androidJNI.ArrowTypeProperty_toggleValue(swigCPtr, this, bValue);
	}

	public void setValueForChecked(int nInitVal, int nValue, boolean bInitVal) {
		wordbe_androidJNI.ArrowTypeProperty_setValueForChecked(swigCPtr, this,
				nInitVal, nValue, bInitVal);
	}

	public void unsetValue() {
		wordbe_androidJNI.ArrowTypeProperty_unsetValue(swigCPtr, this);
	}

	public void reset() {
		wordbe_androidJNI.ArrowTypeProperty_reset(swigCPtr, this);
	}

	public void mergeInitialValue(int nVal) {
		wordbe_androidJNI.ArrowTypeProperty_mergeInitialValue(swigCPtr, this,
				nVal);
	}

	public ArrowTypeProperty() {
		this(wordbe_androidJNI.new_ArrowTypeProperty(), true);
	}

}

/*
 * Wraps a native optional int property base object by address and forwards each state query and
 * update to wordbe_androidJNI. It exposes the same methods, with the same int and boolean types,
 * as ArrowTypeProperty and the other property wrappers. It is not their superclass in Java, so
 * each of them keeps its own address and ownership flag. Construction decides ownership, and
 * delete or finalize releases owned memory once.
 */
package com.fenlerel.office.wordV2.nativecode;

public class IntOptionalPropertyBase {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	public IntOptionalPropertyBase(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public static long getCPtr(IntOptionalPropertyBase obj) {
		// Returns 0 for null so native code gets a null address.
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				// Freed only when owned and after the flag is cleared, so no second free follows.
				wordbe_androidJNI.delete_IntOptionalPropertyBase(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public boolean hasInitialValue() {
		return wordbe_androidJNI.IntOptionalPropertyBase_hasInitialValue(swigCPtr,
				this);
	}

	public int initialValue() {
		return wordbe_androidJNI.IntOptionalPropertyBase_initialValue(swigCPtr, this);
	}

	public boolean isChanged() {
		return wordbe_androidJNI.IntOptionalPropertyBase_isChanged(swigCPtr, this);
	}

	public boolean isChecked() {
		return wordbe_androidJNI.IntOptionalPropertyBase_isChecked(swigCPtr, this);
	}

	public boolean hasValue() {
		return wordbe_androidJNI.IntOptionalPropertyBase_hasValue(swigCPtr, this);
	}

	public int value() {
		return wordbe_androidJNI.IntOptionalPropertyBase_value(swigCPtr, this);
	}

	public void setValue(int nNewVal) {
		wordbe_androidJNI.IntOptionalPropertyBase_setValue(swigCPtr, this, nNewVal);
	}

	public void toggleValue(boolean bValue) {
		wordbe_androidJNI.IntOptionalPropertyBase_toggleValue(swigCPtr, this, bValue);
	}

	public void setValueForChecked(int nInitVal, int nValue, boolean bInitVal) {
		wordbe_androidJNI.IntOptionalPropertyBase_setValueForChecked(swigCPtr, this,
				nInitVal, nValue, bInitVal);
	}

	public void unsetValue() {
		wordbe_androidJNI.IntOptionalPropertyBase_unsetValue(swigCPtr, this);
	}

	public void reset() {
		wordbe_androidJNI.IntOptionalPropertyBase_reset(swigCPtr, this);
	}

	public void mergeInitialValue(int nVal) {
		wordbe_androidJNI.IntOptionalPropertyBase_mergeInitialValue(swigCPtr, this, nVal);
	}

	public IntOptionalPropertyBase() {
		// Allocates a new native object that this wrapper owns.
		this(wordbe_androidJNI.new_IntOptionalPropertyBase(), true);
	}

}

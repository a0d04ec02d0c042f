/*
 * Gives Java access to a native optional int property object held by address and relays each read
 * and write to the like-named static method of wordbe_androidJNI. An instance owns its native
 * object when built by the no-argument constructor. It borrows one when the address is passed to
 * the two-argument constructor with an ownership flag of false. Owned memory is released once by
 * delete, which finalize also calls.
 */
package com.fenlerel.office.wordV2.nativecode;

public class GraphicHorizontalAlignmentProperty {
	/**
	 * Native address; delete sets it to 0, after which calls pass address 0 to native code.
	 */
	private transient long swigCPtr;
	/**
	 * True while this wrapper is responsible for freeing the native object.
	 */
	protected transient boolean swigCMemOwn;

	public GraphicHorizontalAlignmentProperty(long cPtr,
			boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public static long getCPtr(GraphicHorizontalAlignmentProperty obj) {
		// null maps to address 0.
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
				// Runs only for owned objects, and only after the flag is cleared, so a repeated
				// call skips it.
				wordbe_androidJNI
						.delete_GraphicHorizontalAlignmentProperty(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public boolean hasInitialValue() {
		return wordbe_androidJNI
				.GraphicHorizontalAlignmentProperty_hasInitialValue(swigCPtr,
						this);
	}

	public int initialValue() {
		return wordbe_androidJNI.GraphicHorizontalAlignmentProperty_initialValue(
				swigCPtr, this);
	}

	public boolean isChanged() {
		return wordbe_androidJNI.GraphicHorizontalAlignmentProperty_isChanged(
				swigCPtr, this);
	}

	public boolean isChecked() {
		return wordbe_androidJNI.GraphicHorizontalAlignmentProperty_isChecked(
				swigCPtr, this);
	}

	public boolean hasValue() {
		return wordbe_androidJNI.GraphicHorizontalAlignmentProperty_hasValue(
				swigCPtr, this);
	}

	public int value() {
		return wordbe_androidJNI.GraphicHorizontalAlignmentProperty_value(
				swigCPtr, this);
	}

	public void setValue(int nNewVal) {
		wordbe_androidJNI.GraphicHorizontalAlignmentProperty_setValue(swigCPtr,
				this, nNewVal);
	}

	public void toggleValue(boolean bValue) {
		wordbe_androidJNI.GraphicHorizontalAlignmentProperty_toggleValue(
				swigCPtr, this, bValue);
	}

	public void setValueForChecked(int nInitVal, int nValue, boolean bInitVal) {
		wordbe_androidJNI.GraphicHorizontalAlignmentProperty_setValueForChecked(
				swigCPtr, this, nInitVal, nValue, bInitVal);
	}

	public void unsetValue() {
		wordbe_androidJNI.GraphicHorizontalAlignmentProperty_unsetValue(
				swigCPtr, this);
	}

	public void reset() {
		wordbe_androidJNI.GraphicHorizontalAlignmentProperty_reset(swigCPtr,
				this);
	}

	public void mergeInitialValue(int nVal) {
		wordbe_androidJNI.GraphicHorizontalAlignmentProperty_mergeInitialValue(
				swigCPtr, this, nVal);
	}

	public GraphicHorizontalAlignmentProperty() {
		this(wordbe_androidJNI.new_GraphicHorizontalAlignmentProperty(), true);
	}

}

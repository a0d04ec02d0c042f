/*
 * Wraps a native vector of AutoCorrectRuleUpdateInfo elements by its address and forwards each
 * container operation to wordbe_androidJNI. Counts travel as long values and indexes as int.
 * Elements cross the boundary as addresses from AutoCorrectRuleUpdateInfo.getCPtr, with the Java
 * object passed alongside.
 */
package com.fenlerel.office.wordV2.nativecode;

public class AutoCorrectRuleUpdateInfoVector {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	public AutoCorrectRuleUpdateInfoVector(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	public static long getCPtr(AutoCorrectRuleUpdateInfoVector obj) {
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
				wordbe_androidJNI.delete_AutoCorrectRuleUpdateInfoVector(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public AutoCorrectRuleUpdateInfoVector() {
		// The vector built here is owned, so delete frees it.
		this(wordbe_androidJNI.new_AutoCorrectRuleUpdateInfoVector__SWIG_0(),
				true);
	}

	/**
	 * Builds an owned vector with the native sized constructor from n.
	 */
	public AutoCorrectRuleUpdateInfoVector(long n) {
		this(wordbe_androidJNI.new_AutoCorrectRuleUpdateInfoVector__SWIG_1(n),
				true);
	}

	public long size() {
		return wordbe_androidJNI.AutoCorrectRuleUpdateInfoVector_size(swigCPtr, this);
	}

	public long capacity() {
		return wordbe_androidJNI.AutoCorrectRuleUpdateInfoVector_capacity(swigCPtr, this);
	}

	public void reserve(long n) {
		wordbe_androidJNI.AutoCorrectRuleUpdateInfoVector_reserve(swigCPtr, this, n);
	}

	public boolean isEmpty() {
		return wordbe_androidJNI.AutoCorrectRuleUpdateInfoVector_isEmpty(swigCPtr, this);
	}

	public void clear() {
		wordbe_androidJNI.AutoCorrectRuleUpdateInfoVector_clear(swigCPtr, this);
	}

	public void add(AutoCorrectRuleUpdateInfo x) {
		// A null x is passed as address 0.
		wordbe_androidJNI.AutoCorrectRuleUpdateInfoVector_add(swigCPtr, this, AutoCorrectRuleUpdateInfo.getCPtr(x),
				x);
	}

	public AutoCorrectRuleUpdateInfo get(int i) {
		// The element wrapper does not own its address, so deleting it frees nothing; unlike
		// CommentInfoVector.get, a zero address is still wrapped instead of giving null.
		return new AutoCorrectRuleUpdateInfo(wordbe_androidJNI.AutoCorrectRuleUpdateInfoVector_get(swigCPtr, this, i),
				false);
	}

	public void set(int i, AutoCorrectRuleUpdateInfo val) {
		wordbe_androidJNI.AutoCorrectRuleUpdateInfoVector_set(swigCPtr, this, i, AutoCorrectRuleUpdateInfo.getCPtr(val),
				val);
	}

}

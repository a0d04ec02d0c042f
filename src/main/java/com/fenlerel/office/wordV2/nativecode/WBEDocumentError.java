/*
 * Integer document error codes: noError is 0 and each failure code is positive.
 */
package com.fenlerel.office.wordV2.nativecode;

public final class WBEDocumentError {
	public final static int noError = 0; 
	public final static int outOfMemory = 1; 
	public final static int accessDenied = 2; 
	public final static int other = 3; 
}

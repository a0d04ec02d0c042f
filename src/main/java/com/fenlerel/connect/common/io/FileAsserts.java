/*
 * Like Asserts, but aimed at file-access checks. Every failure becomes an ApiException with the
 * given code.
 */
package com.fenlerel.connect.common.io;

public class FileAsserts {

	/**
	 * The message is always null here, so only the code and payload reach the response.
	 */
	public static void assertTrue(boolean condition, ApiErrorCode apiErrorCode, String payloadKey, String payloadValue){
		if (!condition){			
			throw new ApiException(apiErrorCode, null, payloadKey, payloadValue);
		}
	}
	
	/**
	 * Delegates with a null message, so getMessage() is null.
	 */
	public static void assertTrue(boolean b, ApiErrorCode fileAccessError) {
		assertTrue(b, fileAccessError, null);
	}
	
	public static void assertTrue(boolean b, ApiErrorCode fileAccessError, String message) {
		if (!b){
			throw new ApiException(fileAccessError, message);
		}
	}
	
	public static <T> T assertNotNull(T t, ApiErrorCode fileAccessError){
		return assertNotNull(t, fileAccessError, null);
	}
	
	/**
	 * Returns its argument so a checked value can be used inline.
	 */
	public static <T> T assertNotNull(T t, ApiErrorCode fileAccessError, String message){
		assertTrue(t != null, fileAccessError, message);
		return t;
	}
}

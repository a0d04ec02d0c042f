/*
 * Guard helpers that turn a failed check into an ApiException with the given code. All overloads
 * end in the five-argument assertTrue, so that method alone decides how the exception is built.
 */
package com.fenlerel.connect.common.io;

public class Asserts {

	/**
	 * Returns the checked object, so a lookup can be validated and assigned in one expression.
	 */
	public static <T> T assertNotNull(T object, ApiErrorCode apiErrorCode){
		return assertNotNull(object, apiErrorCode, null);
	}
	
	public static <T> T assertNotNull(T object, ApiErrorCode apiErrorCode, String message){
		assertTrue(object != null, apiErrorCode, message, null, null);
		return object; 
	}
	public static <T> void assertIsNull(T object, ApiErrorCode apiErrorCode){
		assertIsNull(object, apiErrorCode, null);
	}
	
	public static <T> void assertIsNull(T object, ApiErrorCode apiErrorCode, String message){
		assertTrue(object == null, apiErrorCode, message, null, null);
	}
	
	public static void assertTrue(boolean condition, ApiErrorCode apiErrorCode){
		assertTrue(condition, apiErrorCode, null, null, null);
	}
	
	/**
	 * Attaches a payload entry without a message; the exception's getMessage() is then null.
	 */
	public static void assertTrue(boolean condition, ApiErrorCode apiErrorCode, String payloadKey, String payloadValue){
		assertTrue(condition, apiErrorCode, null, payloadKey, payloadValue);
	}
	
	/**
	 * Passes as soon as one argument is non-null. With no arguments, or all of them null, it
	 * throws.
	 */
	public static void assertAnyNotNull(ApiErrorCode apiErrorCode, Object ...objects) {
		for (Object object : objects) {
			if (object != null) {
				return;
			}
		}
		assertTrue(false, apiErrorCode);
	}
	
	/**
	 * The only place an exception is thrown. A null payloadKey means no payload entry, because of
	 * the ApiException constructor.
	 */
	public static void assertTrue(boolean condition, ApiErrorCode apiErrorCode, String message, String payloadKey, String payloadValue){
		if (!condition){
			throw new ApiException(apiErrorCode, message, payloadKey, payloadValue);
		}
	}

}

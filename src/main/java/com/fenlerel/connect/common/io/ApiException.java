/*
 * An unchecked exception that carries an ApiErrorCode, an optional string payload map, and
 * optionally the error text received from a remote server. Asserts and FileAsserts throw it when
 * checks fail. CommandServer unwraps it to fill the code and payload fields of a response, and
 * CommandClient rebuilds it from those fields.
 */
package com.fenlerel.connect.common.io;

import java.util.HashMap;
import java.util.Map;

public class ApiException extends RuntimeException {
	
	public static final String TIMEOUT = "timeout";

	/**
	 * Filled by CommandClient with the server's "error" text, which is a stack-trace string, not a
	 * local throwable.
	 */
	private String throwableString;
	/**
	 * Starts as an empty map, so a payload is never null unless setPayload is given null.
	 * CommandServer serializes this map into every error response built from an ApiException.
	 */
	private Map<String, String> payload = new HashMap<String, String>();
	private ApiErrorCode apiErrorCode;
	
	public ApiException(){
	}
	public ApiException(ApiErrorCode apiErrorCode) {
		// Prints a marker to standard output whenever a serverError code is constructed; the other
		// constructors do the same.
		if (apiErrorCode == ApiErrorCode.serverError) {
			System.out.println("?!");
		}
		this.apiErrorCode = apiErrorCode;
	}
	
	public ApiException(ApiErrorCode apiErrorCode, String message) {
		super(message);
		if (apiErrorCode == ApiErrorCode.serverError) {
			System.out.println("?!");
		}
		this.apiErrorCode = apiErrorCode;
	}
	
	public ApiException(Throwable e, ApiErrorCode apiErrorCode){
		// Because super(e) is used, the message becomes the cause's toString(), which toString
		// below then appends after the code.
		super(e);
		if (apiErrorCode == ApiErrorCode.serverError) {
			System.out.println("?!");
		}
		this.apiErrorCode = apiErrorCode;
	}
	
	/**
	 * Checks only the direct cause, so an InterruptedException wrapped one level deeper reports
	 * false.
	 */
	public boolean wasCanceledAsync() {
		return getCause() instanceof InterruptedException;
	}

	public ApiException(ApiErrorCode apiErrorServer, Throwable e) {
		this(e, apiErrorServer);
	}
	/**
	 * A null key leaves the payload empty. A non-null key is stored even when the value is null.
	 */
	public ApiException(ApiErrorCode apiErrorServer, String message, String key, String value) {
		this(apiErrorServer, message);
		if (key != null){
			this.payload.put(key, value);
		}
	}

	
	public String getThrowableString() {
		return throwableString;
	}
	
	public void setThrowableString(String throwableString) {
		this.throwableString = throwableString;
	}
	
	public ApiErrorCode getApiErrorCode() {
		return apiErrorCode;
	}
	
	public void setApiErrorCode(ApiErrorCode apiErrorCode) {
		this.apiErrorCode = apiErrorCode;
	}

	public Map<String, String> getPayload() {
		return payload;
	}

	public void setPayload(Map<String, String> payload) {
		this.payload = payload;
	}
	

	@Override
	public String toString() {
		// Yields e.g. "invalidToken: bad token", or just "invalidToken" when there is no message.
		return getApiErrorCode() + (getMessage() == null ? "" : (": "+getMessage()));
	}
}

package com.dalnevia.office.input;

/**
 * The text an input bar starts with.
 */
public final class InputText {

	private InputText() {
	}

	/** The text given, or empty text for none. */
	public static String getInitialText(String text) {
		return text != null ? text : "";
	}
}

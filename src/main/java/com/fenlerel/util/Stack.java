/*
 * Treats the end of an ArrayList as the stack top for peek.
 */
package com.fenlerel.util;

import java.util.ArrayList;

public class Stack<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;
	
	public final E peek() {
		return get(size() - 1);
	}
}

/*
 * Variable-name token; evaluate writes its value, and apply returns null.
 */
package com.fenlerel.util;

final class VariableToken extends ExpressionTree.Token {
	
	VariableToken(String name) {
		super(name);
	}
	
	@Override
	public final ExpressionTree.Token apply(ExpressionTree.Token leftToken, ExpressionTree.Token rightToken) {
		return null;
	}
}

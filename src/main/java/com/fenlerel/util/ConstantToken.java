/*
 * Numeric-literal token; operands compute nothing, so apply returns null.
 */
package com.fenlerel.util;

final class ConstantToken extends ExpressionTree.Token {
	
	ConstantToken(String name) {
		super(name);
	}

	@Override
	public final ExpressionTree.Token apply(ExpressionTree.Token leftToken, ExpressionTree.Token rightToken) {
		return null;
	}
}

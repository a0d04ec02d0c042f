package com.dalnevia.office.exceptions;

/**
 * An expression's text is not valid: an unknown token, unbalanced brackets or a missing argument
 * separator.
 */
public class ExpressionParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExpressionParseException(String message) {
        super(message);
    }
}

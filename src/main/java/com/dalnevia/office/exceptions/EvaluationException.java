package com.dalnevia.office.exceptions;

/**
 * An expression could not be evaluated: a variable has no value, or the operands do not fit the
 * operators.
 */
public class EvaluationException extends Exception {
    private static final long serialVersionUID = 1L;

    public EvaluationException(String message) {
        super(message);
    }
}

package org.apache.poi.hssf.record.formula;

/**
 * A constant operand: a number, text, a truth value or an error.
 */
public abstract class ScalarConstantPtg extends Ptg {
}

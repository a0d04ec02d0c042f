/*
 * Checks that an ExpressionTree parsed once evaluates against whatever values its VariableSource
 * returns at evaluation time, and that bad input fails with the expected exceptions.
 */
package com.fenlerel.util;

import static org.junit.Assert.assertEquals;

import com.dalnevia.office.exceptions.EvaluationException;
import com.dalnevia.office.exceptions.ExpressionParseException;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * An expression parsed once and evaluated with the caller's variables.
 */
public class ExpressionTreeTest {

    /**
     * Adapts a map to VariableSource; a name counts as defined only when the map holds it.
     */
    private static ExpressionTree.VariableSource values(final Map<String, Double> map) {
        return new ExpressionTree.VariableSource() {
            @Override
            public boolean isDefined(String name) {
                return map.containsKey(name);
            }

            @Override
            public double getValue(String name) {
                return map.get(name);
            }
        };
    }

    @Test
    public void evaluatesPrecedenceFunctionsAndVariables() throws Exception {
        Map<String, Double> map = new HashMap<>();
        map.put("x", 3.0);
        // With x = 3, 3 * 2^2 = 12 because ^ binds tighter than *, and max(1, sqrt(16)) = 4,
        // giving -2 + 12 + 4 - pi.
        ExpressionTree tree = ExpressionTree.parse("-2 + x * 2 ^ 2 + max(1, sqrt(16)) - pi");
        assertEquals(-2 + 12 + 4 - Math.PI, tree.evaluate(values(map)), 1e-9);
        // The same tree is reused; with x = 0.5 the product becomes 2, which shows the new value
        // is read at evaluation.
        map.put("x", 0.5);
        assertEquals(-2 + 2 + 4 - Math.PI, tree.evaluate(values(map)), 1e-9);
    }

    @Test(expected = EvaluationException.class)
    public void undefinedVariableIsRefused() throws Exception {
        ExpressionTree.parse("y + 1").evaluate(values(new HashMap<String, Double>()));
    }

    @Test(expected = ExpressionParseException.class)
    public void functionWithoutItsSecondArgumentIsRefused() throws Exception {
        // max takes two arguments, so a single argument fails at parse time.
        ExpressionTree.parse("max(1)");
    }
}

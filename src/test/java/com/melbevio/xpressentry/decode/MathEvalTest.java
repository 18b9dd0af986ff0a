/*
 * Checks that MathEval applies * and / before + and -, evaluates equal precedence from left to
 * right (10-4-3 is 3, not 9), reads unary minus, and throws IllegalArgumentException on text it
 * cannot parse, such as an unreplaced %FIELD% token.
 */
package com.melbevio.xpressentry.decode;

import static org.junit.Assert.assertEquals;

import com.melbevio.xpressentry.util.MathEval;

import org.junit.Test;

public class MathEvalTest {

    @Test
    public void precedenceLeftToRightAndUnaryMinus() {
        MathEval eval = new MathEval();
        assertEquals(14.0, eval.evaluate("2 + 3 * 4"), 0);
        assertEquals(3.0, eval.evaluate("10-4-3"), 0);
        assertEquals(2.0, eval.evaluate("8/2/2"), 0);
        assertEquals(6.0, eval.evaluate("-2*-3"), 0);
        assertEquals(1000012345.0, eval.evaluate("12345+1*1000000000"), 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unreadableTextThrows() {
        new MathEval().evaluate("12345+%FIELD%");
    }
}

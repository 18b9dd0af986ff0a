/*
 * Recursive-descent evaluator. parseSum handles + and -, parseProduct handles * and /, and
 * parseUnary handles signs and numbers, each level calling the one below. evaluate resets the
 * shared cursor mPos, so one instance must not evaluate two expressions at once.
 */
package com.melbevio.xpressentry.util;

/**
 * Evaluates the arithmetic of a Wiegand Output_Format NUM(...) token: numbers with + - * /, the
 * usual precedence, left to right, and unary minus. Text it cannot read throws
 * IllegalArgumentException.
 */
public class MathEval {
    private String mExpression;
    private int mPos;

    public double evaluate(String expression) {
        mExpression = expression;
        mPos = 0;
        double dResult = parseSum();
        skipSpaces();
        // Text left over after a full sum, e.g. "2 3", throws instead of returning 2.
        if (mPos < mExpression.length()) {
            throw new IllegalArgumentException("Unexpected '" + mExpression.charAt(mPos) + "' in " + expression);
        }
        return dResult;
    }

    private double parseSum() {
        double dValue = parseProduct();
        // Looping rather than recursing keeps - left-associative: "8-3-2" gives (8-3)-2 = 3.
        while (true) {
            if (take('+')) {
                dValue += parseProduct();
            } else if (take('-')) {
                dValue -= parseProduct();
            } else {
                return dValue;
            }
        }
    }

    private double parseProduct() {
        double dValue = parseUnary();
        while (true) {
            if (take('*')) {
                dValue *= parseUnary();
            } else if (take('/')) {
                // Division is in double, so "7/2" gives 3.5, and division by zero gives Infinity
                // instead of throwing.
                dValue /= parseUnary();
            } else {
                return dValue;
            }
        }
    }

    private double parseUnary() {
        // The recursion lets signs stack: "--5" gives 5.
        if (take('-')) {
            return -parseUnary();
        }
        if (take('+')) {
            return parseUnary();
        }
        skipSpaces();
        int iStart = mPos;
        // Digits and dots are gathered first, so "1.2.3" fails in Double.parseDouble with
        // NumberFormatException, which is a kind of IllegalArgumentException.
        while (mPos < mExpression.length() && (Character.isDigit(mExpression.charAt(mPos)) || mExpression.charAt(mPos) == '.')) {
            mPos++;
        }
        if (iStart == mPos) {
            throw new IllegalArgumentException("Number expected at " + mPos + " in " + mExpression);
        }
        return Double.parseDouble(mExpression.substring(iStart, mPos));
    }

    private boolean take(char c) {
        skipSpaces();
        if (mPos < mExpression.length() && mExpression.charAt(mPos) == c) {
            mPos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        // Only the space character is skipped, so a tab stays and then fails as unexpected text.
        while (mPos < mExpression.length() && mExpression.charAt(mPos) == ' ') {
            mPos++;
        }
    }
}

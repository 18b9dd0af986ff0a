package com.melbevio.xpressentry.util;

/**
 * represents an integer range that can tested for inclusion of an integer.
 */
public class IntRange
{
    /**
     * the start of the range.
     */
    public int start;

    /**
     * the end of the range.
     */
    public int end;

    /**
     * start is not checked against end. When start > end, every test returns false.
     */
    public IntRange(final int startArg, final int endArg)
    {
        start = startArg;
        end = endArg;
    }

    /**
     * test whether a value is in the range in closed closed form. [start..end]
     */
    public boolean inII(final int valueArg)
    {
        // Instance tests read the public fields at call time, so changing start or end changes
        // later results.
        return IntRange.inII(valueArg, start, end);
    }

    /**
     * test whether a value is in the range in closed open form. [start..end)
     */
    public boolean inIE(final int valueArg)
    {
        return IntRange.inIE(valueArg, start, end);
    }

    /**
     * test whether a value is in the range in open closed form. (start..end]
     */
    public boolean inEI(final int valueArg)
    {
        return IntRange.inEI(valueArg, start, end);
    }

    /**
     * test whether a value is in the range in open open form. (start..end)
     */
    public boolean inEE(final int valueArg)
    {
        return IntRange.inEE(valueArg, start, end);
    }

    /**
     * test whether a value is in the range in closed closed form. [start..end]
     */
    public static boolean inII(final int valueArg, final int startArg, final int endArg)
    {
        // Example for 2..5: value 2 passes inII and inIE, value 5 passes inII and inEI, and
        // neither passes inEE.
        return (startArg <= valueArg) && (valueArg <= endArg);
    }

    /**
     * test whether a value is in the range in closed open form. [start..end)
     */
    public static boolean inIE(final int valueArg, final int startArg, final int endArg)
    {
        // With start 0 and end set to an array length, this is the valid-index check. When start
        // == end the range is empty.
        return (startArg <= valueArg) && (valueArg < endArg);
    }

    /**
     * test whether a value is in the range in open closed form. (start..end]
     */
    public static boolean inEI(final int valueArg, final int startArg, final int endArg)
    {
        return (startArg < valueArg) && (valueArg <= endArg);
    }

    /**
     * test whether a value is in the range in open open form. (start..end)
     */
    public static boolean inEE(final int valueArg, final int startArg, final int endArg)
    {
        return (startArg < valueArg) && (valueArg < endArg);
    }
}

/*
 * Immutable rational number with int numerator and denominator, which the two-argument constructor
 * keeps in lowest terms with a positive denominator. Every arithmetic method builds its result
 * through that constructor, so results are normalized as well, and any zero denominator throws
 * IllegalArgumentException. Because equal values share one representation, equals and hashCode
 * compare fields directly, while compareTo cross-multiplies in long.
 */
package com.bribetra.commons.geom;

/**
 * Fraction value object. Class is immutable. Instances are kept in normalized
 * state.
 *
 */
public final class Fraction extends Number implements Comparable<Fraction> {

    private static final long serialVersionUID = 1L;

    /**
     * Euclid's algorithm by recursion; with d zero it returns n, so gcd(0, 5) is 5 and the
     * constructor turns 0/5 into 0/1.
     */
    public static int gcd(int n, int d) {
        if (d == 0) {
            return n;
        } else {
            return gcd(d, n % d);
        }
    }

    public final int numerator;
    public final int denominator;

    /**
     * Creates fraction with <code>denom == 1</code>.
     *
     * @param numer Numerator. Can have any sign.
     */
    public Fraction(int numer) {
        this.numerator = numer;
        this.denominator = 1;
    }

    public Fraction min(final Fraction that) {
        return this.compareTo(that) < 0 ? this : that;
    }

    public Fraction max(final Fraction that) {
        return this.compareTo(that) > 0 ? this : that;
    }

    /**
     * Creates fraction. Normalizes the internal representation.
     *
     * @param numer Numerator. Can have any sign.
     * @param denom Denominator. Can have any sign.
     */
    public Fraction(int numer, int denom) {
        if (denom == 0) {
            throw new IllegalArgumentException("Zero denominator");
        }
        // Moving the sign to the numerator keeps the denominator positive, which compareTo and abs
        // rely on; 1/-2 becomes -1/2.
        if (denom < 0) {
            numer = -numer;
            denom = -denom;
        }
        // Dividing both parts by their gcd turns 4/6 into 2/3; the gcd is never zero here because
        // denom is not zero.
        final int g = Fraction.gcd(Math.abs(numer), Math.abs(denom));
        this.numerator = numer / g;
        this.denominator = denom / g;
    }

    /**
     * Parses fraction from string, e.g. "1/2" or "-2/3" with '/' as separator.
     *
     * @param string String to be parsed.
     * @param separator Separates numerator and denominator.
     * @return Parsed fraction.
     */
    public static Fraction parse(final String string, char separator) {
        // Splits at the first separator; a missing separator throws IllegalArgumentException,
        // non-numeric parts throw NumberFormatException, and "3/0" fails in the constructor.
        final int k = string.indexOf(separator);
        if (k < 0) {
            throw new IllegalArgumentException("Parameter separator: invalid value " + separator + ": not present in " + string);
        }
        return new Fraction(Integer.parseInt(string.substring(0, k)), Integer.parseInt(string.substring(k + 1)));
    }

    @Override
    public int intValue() {
        // Integer division truncates toward zero, so -7/2 gives -3.
        return this.numerator / this.denominator;
    }

    @Override
    public long longValue() {
        return this.intValue();
    }

    @Override
    public float floatValue() {
        return (float) this.numerator / this.denominator;
    }

    @Override
    public double doubleValue() {
        return (double) this.numerator / this.denominator;
    }

    @Override
    public int compareTo(Fraction that) {
        // Comparing a/b with c/d as a*d against b*c holds only because both denominators are
        // positive, and the long products cannot overflow for int inputs; 1/3 against 1/2 compares
        // 2 with 3 and returns negative.
        return Long.valueOf((long) this.numerator * that.denominator).compareTo(Long.valueOf((long) this.denominator * that.numerator));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Fraction other = (Fraction) obj;
        if (this.numerator != other.numerator) {
            return false;
        }
        if (this.denominator != other.denominator) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 73 * hash + this.numerator;
        hash = 73 * hash + this.denominator;
        return hash;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(this.numerator);
        // Whole numbers print without a denominator, as "3", others as "-2/3".
        if (this.denominator != 1) {
            buffer.append('/').append(this.denominator);
        }
        return buffer.toString();
    }

    /**
     * Calculates multiplicative inverse of this fraction.
     *
     * @return Inverse fraction.
     */
    public Fraction inv() {
        // A zero numerator throws; the constructor moves the sign, so -2/3 inverts to -3/2.
        return new Fraction(this.denominator, this.numerator);
    }

    public Fraction mul(final int integer) {
        return new Fraction(this.numerator * integer, this.denominator);
    }

    public Fraction div(final int divisor) {
        return new Fraction(this.numerator, divisor * this.denominator);
    }

    public Fraction mul(final Fraction that) {
        return new Fraction(this.numerator * that.numerator, this.denominator * that.denominator);
    }

    public Fraction div(final Fraction that) {
        return new Fraction(this.numerator * that.denominator, this.denominator * that.numerator);
    }

    public Fraction neg() {
        return new Fraction(-this.numerator, this.denominator);
    }

    public Fraction add(final int that) {
        return new Fraction(this.numerator + that * this.denominator, this.denominator);
    }

    public Fraction sub(final int that) {
        return new Fraction(this.numerator - that * this.denominator, this.denominator);
    }

    public Fraction add(final Fraction that) {
        return new Fraction(this.numerator * that.denominator + that.numerator * this.denominator, this.denominator * that.denominator);
    }

    public Fraction sub(final Fraction that) {
        return new Fraction(this.numerator * that.denominator - that.numerator * this.denominator, this.denominator * that.denominator);
    }

    public Fraction abs() {
        // Checking the numerator alone suffices because the denominator is kept positive.
        return this.numerator < 0 ? this.neg() : this;
    }
}

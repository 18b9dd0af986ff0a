package com.bribetra.commons.geom;

/**
 * Immutable two-dimensional vector of doubles with the usual arithmetic, each operation returning
 * a new instance, plus conversions to integer and float points.
 */
public class Vect {

    public final double x;
    public final double y;

    public Vect(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vect(Point point) {
        this(point.x, point.y);
    }

    public Vect normalize() {
        double length = length();
        // A zero-length vector is returned unchanged instead of dividing by zero.
        return length == 0 ? this : new Vect(x / length, y / length);
    }

    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    public double distance(Vect vect) {
        double x1 = x;
        double y1 = y;
        double x2 = vect.x;
        double y2 = vect.y;
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double crossProduct(Vect vect) {
        // The z component of the 3D cross product, positive when vect lies counter-clockwise of
        // this in a y-up frame.
        return x * vect.y - vect.x * y;
    }

    public Vect perpendicular() {
        // Rotates a quarter turn, so (1, 0) becomes (0, 1).
        return new Vect(-y, x);
    }

    public Vect add(Vect vect) {
        return new Vect(x + vect.x, y + vect.y);
    }

    public double dotProduct(Vect vect) {
        return x * vect.x + y * vect.y;
    }

    public Vect scale(double scale) {
        return new Vect(x * scale, y * scale);
    }

    public Vect scale(Vect size) {
        return new Vect(x * size.x, y * size.y);
    }

    public Vect divide(double scale) {
        return new Vect(x / scale, y / scale);
    }

    public Vect subtract(Vect vect) {
        return new Vect(x - vect.x, y - vect.y);
    }

    public Point toPoint() {
        // The casts truncate toward zero, so (2.7, -2.7) becomes (2, -2).
        return new Point((int) x, (int) y);
    }

    public PointF toPointF() {
        return new PointF((float) x, (float) y);
    }
}

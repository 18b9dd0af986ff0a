/*
 * Integer point whose operations return new points instead of changing this one; equals and
 * hashCode both use the two coordinates.
 */
package com.bribetra.commons.geom;

import java.util.Objects;

/**
 * Immutable point with integer coordinates.
 */
public class Point {

    public final int x;
    public final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point point) {
        this(point.x, point.y);
    }

    public Point translate(int dx, int dy) {
        return new Point(x + dx, y + dy);
    }

    /**
     * Multiplies both coordinates, dropping the fractions.
     */
    public Point scale(float scaleX, float scaleY) {
        // The int cast truncates toward zero, so x 5 scaled by 0.5 gives 2 and x -5 gives -2.
        return new Point((int) (x * scaleX), (int) (y * scaleY));
    }

    public double getDistanceTo(Point other) {
        // Math.hypot computes the Euclidean distance without overflowing on the intermediate
        // squares, so points (0,0) and (3,4) are 5.0 apart.
        return Math.hypot(other.x - x, other.y - y);
    }

    public PointF toPointF() {
        return new PointF(x, y);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Point && ((Point) obj).x == x && ((Point) obj).y == y;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + "]";
    }
}

/*
 * Float point whose operations return new instances.
 */
package com.bribetra.commons.geom;

import java.util.Objects;

/**
 * Immutable point with float coordinates.
 */
public class PointF {

    public final float x;
    public final float y;

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public PointF(PointF point) {
        this(point.x, point.y);
    }

    public PointF translate(float dx, float dy) {
        return new PointF(x + dx, y + dy);
    }

    /**
     * Drops the fractions.
     */
    public Point toPoint() {
        // The int cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
        return new Point((int) x, (int) y);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PointF && ((PointF) obj).x == x && ((PointF) obj).y == y;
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

/*
 * Four-cornered shape held as four integer points in the order given, possibly rotated, so its
 * corners are not assumed to follow the axes. Corner getters classify each point by quadrant
 * around the averaged center, sort once and cache the result, and width and height are cached
 * distances between those corners. Translate and scale return new instances, or this when the
 * transform is the identity.
 */
package com.bribetra.commons.geom;

import com.bribetra.commons.Checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

public class RotableRectangle {

    public final Point point1;
    public final Point point2;
    public final Point point3;
    public final Point point4;

    public RotableRectangle(RotableRectangle other) {
        this(other.point1, other.point2, other.point3, other.point4);
    }

    public RotableRectangle(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        this(new Point(x1, y1), new Point(x2, y2), new Point(x3, y3), new Point(x4, y4));
    }

    public RotableRectangle(Point p1, Point p2, Point p3, Point p4) {
        Checks.checkNotNull("point1", p1);
        Checks.checkNotNull("point2", p2);
        Checks.checkNotNull("point3", p3);
        Checks.checkNotNull("point4", p4);
        this.point1 = p1;
        this.point2 = p2;
        this.point3 = p3;
        this.point4 = p4;
    }

    public Point getCenter() {
        // Averages the corners with integer division, which truncates; corners at x 0, 10, 0 and
        // 10 give a center x of 5.
        return new Point((point1.x + point2.x + point3.x + point4.x) / 4, (point1.y + point2.y + point3.y + point4.y) / 4);
    }

    /**
     * Null until the first corner getter runs, then holds the points in TOPLEFT, TOPRIGHT,
     * BOTTOMLEFT, BOTTOMRIGHT order.
     */
    private CopyOnWriteArrayList<Point> sortedPoints;

    private CopyOnWriteArrayList<Point> getSortedPoints() {
        if (sortedPoints == null) {
            final ArrayList<Point> points = new ArrayList<>(Arrays.asList(point1, point2, point3, point4));
            final Point center = getCenter();
            // Sorting by quadrant index puts each point at the list position named by its
            // constant; Collections.sort is stable, so points sharing a quadrant keep their
            // constructor order.
            Collections.sort(points, new Comparator<Point>() {
                @Override
                public int compare(Point p1, Point p2) {
                    return ((Integer) getIndex(p1, center)).compareTo(getIndex(p2, center));
                }
            });
            sortedPoints = new CopyOnWriteArrayList<>(points);
        }
        return sortedPoints;
    }

    private static final int TOPLEFT = 0;
    private static final int TOPRIGHT = 1;
    private static final int BOTTOMLEFT = 2;
    private static final int BOTTOMRIGHT = 3;

    // Corner slot of the point relative to the center
    private static int getIndex(Point p, Point center) {
        // Points on the center's vertical line count as left, and points level with the center
        // count as bottom; for corners (0,0), (10,0), (0,5) and (10,5) the center is (5,2), giving
        // slots 0, 1, 2 and 3 in that order.
        if (p.y < center.y) {
            return p.x <= center.x ? TOPLEFT : TOPRIGHT;
        } else {
            return p.x <= center.x ? BOTTOMLEFT : BOTTOMRIGHT;
        }
    }

    public Point getTopLeft() {
        return getSortedPoints().get(TOPLEFT);
    }

    public Point getTopRight() {
        return getSortedPoints().get(TOPRIGHT);
    }

    public Point getBottomLeft() {
        return getSortedPoints().get(BOTTOMLEFT);
    }

    public Point getBottomRight() {
        return getSortedPoints().get(BOTTOMRIGHT);
    }

    /**
     * Boxed so that null marks the width as not yet computed.
     */
    private Double width;

    public double getWidth() {
        if (width == null) {
            // Measured from the top-left to the top-right corner, so it follows the possibly
            // rotated top edge rather than an x span.
            width = getTopLeft().getDistanceTo(getTopRight());
        }
        return width;
    }

    private Double height;

    public double getHeight() {
        if (height == null) {
            height = getTopLeft().getDistanceTo(getBottomLeft());
        }
        return height;
    }

    /**
     * Reads eight ints starting at offset as x1, y1 through x4, y4, so the array needs at least
     * offset + 8 elements.
     */
    public static RotableRectangle from(final int[] coordinates, final int offset) {
        return new RotableRectangle(
                coordinates[offset],
                coordinates[offset + 1],
                coordinates[offset + 2],
                coordinates[offset + 3],
                coordinates[offset + 4],
                coordinates[offset + 5],
                coordinates[offset + 6],
                coordinates[offset + 7]
        );
    }

    @Override
    public String toString() {
        return "Rect{" + point1 + "," + point2 + "," + point3 + "," + point4 + "}";
    }

    public RotableRectangle translate(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return this;
        }
        return new RotableRectangle(
                point1.translate(dx, dy),
                point2.translate(dx, dy),
                point3.translate(dx, dy),
                point4.translate(dx, dy)
        );
    }

    public RotableRectangle scale(float scaleX, float scaleY) {
        if (scaleX == 1f && scaleY == 1f) {
            return this;
        }
        // Scales about the truncated center: the points are moved so the center sits at the
        // origin, scaled there, then moved back, leaving the center in place.
        Point pivot = getCenter();
        RotableRectangle tmp = this.translate(-pivot.x, -pivot.y);
        return new RotableRectangle(
                tmp.point1.scale(scaleX, scaleY),
                tmp.point2.scale(scaleX, scaleY),
                tmp.point3.scale(scaleX, scaleY),
                tmp.point4.scale(scaleX, scaleY)
        ).translate(pivot.x, pivot.y);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + (this.point1 != null ? this.point1.hashCode() : 0);
        hash = 67 * hash + (this.point2 != null ? this.point2.hashCode() : 0);
        hash = 67 * hash + (this.point3 != null ? this.point3.hashCode() : 0);
        hash = 67 * hash + (this.point4 != null ? this.point4.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RotableRectangle other = (RotableRectangle) obj;
        // Points are compared position by position, so the same corners given in another order are
        // unequal.
        return (this.point1 == other.point1 || (this.point1 != null && this.point1.equals(other.point1))) &&
                (this.point2 == other.point2 || (this.point2 != null && this.point2.equals(other.point2))) &&
                (this.point3 == other.point3 || (this.point3 != null && this.point3.equals(other.point3))) &&
                (this.point4 == other.point4 || (this.point4 != null && this.point4.equals(other.point4)));
    }
}

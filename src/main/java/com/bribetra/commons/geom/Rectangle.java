/*
 * Axis-aligned rectangle stored as an integer top-left point plus width and height, with the other
 * corners and the center derived on demand by translating the top-left point.
 */
package com.bribetra.commons.geom;

public class Rectangle {

    private final Point topLeft;
    private final int width;
    private final int height;

    public Rectangle(int x, int y, int width, int height) {
        this(new Point(x, y), width, height);
    }

    public Rectangle(Point topLeft, int width, int height) {
        // Builds a new Point from the argument instead of storing the caller's reference.
        this.topLeft = new Point(topLeft);
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Point getTopLeft() {
        return topLeft;
    }

    public Point getTopRight() {
        return topLeft.translate(width, 0);
    }

    public Point getBottomLeft() {
        return topLeft.translate(0, height);
    }

    public Point getBottomRight() {
        return topLeft.translate(width, height);
    }

    public Point getCenter() {
        // Integer division truncates, so a width of 5 puts the center 2 to the right of the left
        // edge.
        return topLeft.translate(width / 2, height / 2);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 68 * hash + (this.topLeft != null ? this.topLeft.hashCode() : 0);
        hash = 68 * hash + this.width;
        hash = 68 * hash + this.height;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final Rectangle other = (Rectangle) obj;
        // Equality needs the same size and equal top-left points; both constructors always set
        // topLeft, so it is never null here.
        return this.width == other.width
                && this.height == other.height
                && this.topLeft.equals(other.topLeft);
    }

    @Override
    public String toString() {
        return "[" + topLeft.toString() + ", " + width + ", " + height + "]";
    }

    public RectangleF toRectangleF() {
        return new RectangleF(topLeft.toPointF(), width, height);
    }
}

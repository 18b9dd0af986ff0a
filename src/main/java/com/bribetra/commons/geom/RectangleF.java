/*
 * Float counterpart of Rectangle: a top-left point with width and height, corners and center
 * derived by translating that point, plus conversion back to the integer form.
 */
package com.bribetra.commons.geom;

public class RectangleF {

    private final PointF topLeft;
    private final float width;
    private final float height;

    public RectangleF(float x, float y, float width, float height) {
        this(new PointF(x, y), width, height);
    }

    public RectangleF(PointF topLeft, float width, float height) {
        this.topLeft = new PointF(topLeft);
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public PointF getTopLeft() {
        return topLeft;
    }

    public PointF getTopRight() {
        return topLeft.translate(width, 0);
    }

    public PointF getBottomLeft() {
        return topLeft.translate(0, height);
    }

    public PointF getBottomRight() {
        return topLeft.translate(width, height);
    }

    public PointF getCenter() {
        // Float division keeps the half, so width 5 puts the center 2.5 to the right, unlike the
        // truncated center of Rectangle.
        return topLeft.translate(width / 2, height / 2);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 68 * hash + (this.topLeft != null ? this.topLeft.hashCode() : 0);
        // Casting sizes to int truncates, so 2.3 and 2.7 hash alike; equal rectangles still hash
        // equal because equal floats give equal ints.
        hash = 68 * hash + (int) this.width;
        hash = 68 * hash + (int) this.height;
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
        final RectangleF other = (RectangleF) obj;
        // Sizes compare with exact float equality, so values differing only by rounding are
        // unequal.
        return this.width == other.width
                && this.height == other.height
                && this.topLeft.equals(other.topLeft);
    }

    @Override
    public String toString() {
        return "[" + topLeft.toString() + ", " + width + ", " + height + "]";
    }

    public Rectangle toRectangle() {
        // The int casts drop fractions, so a width of 3.9 becomes 3.
        return new Rectangle(topLeft.toPoint(), (int) width, (int) height);
    }
}

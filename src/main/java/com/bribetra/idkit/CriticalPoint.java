package com.bribetra.idkit;

/**
 * A core or delta of a fingerprint: direction on the 0..255 scale, position in pixels and the
 * native type code.
 */
public class CriticalPoint {

    public final int angle;
    public final int x;
    public final int y;
    public final int type;

    public CriticalPoint(int angle, int x, int y, int type) {
        this.angle = angle & 0xFF;
        this.x = x;
        this.y = y;
        this.type = type & 0xFF;
    }
}

package com.bribetra.idkit;

/**
 * One minutia of a fingerprint: position in pixels, direction on the 0..255 scale, type (1 is a
 * ridge ending, anything else a bifurcation) and quality 0..255. Bytes read from the native
 * structure are taken unsigned.
 */
public class MinutiaPoint {

    private final int angle256;
    private final int x;
    private final int y;
    private final int type;
    private final int quality;

    public MinutiaPoint(int angle256, int x, int y, int type, int quality) {
        this.angle256 = angle256 & 0xFF;
        this.x = x;
        this.y = y;
        this.type = type & 0xFF;
        this.quality = quality & 0xFF;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAngle256() {
        return angle256;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isEnding() {
        return type == 1;
    }
}

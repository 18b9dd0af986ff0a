/*
 * Plain holder of a zone's id, name and outside, muster-point and hazard-area flags.
 */
package com.melbevio.xpressentry.classes;

public class XPEZone {
    public int id;
    public String name;
    public boolean isOutside;
    public boolean isMusterPoint;
    public boolean isHazardArea;

    public XPEZone() {
    }
}

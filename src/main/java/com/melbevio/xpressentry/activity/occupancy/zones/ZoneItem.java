/*
 * Tree row item for one zone that passes its nesting level to RecyclerViewItem and carries the
 * zone model with two labels: the full name, which the adapter's search filter matches, and the
 * trimmed name shown as the row title.
 */
package com.melbevio.xpressentry.activity.occupancy.zones;

import com.melbevio.xpressentry.activity.occupancy.multilevelview.RecyclerViewItem;

public class ZoneItem extends RecyclerViewItem {
    ZoneOccupancyModel zoneOccupancyModel;
    /**
     * Both labels start as empty strings, so they are never null before being set.
     */
    String text = "";
    String text_1 = "";
    int occupancy;

    public ZoneItem(int level) {
        super(level);
    }

    public ZoneOccupancyModel getZoneOccupancyModel() {
        return zoneOccupancyModel;
    }

    public void setZoneOccupancyModel(ZoneOccupancyModel z) {
        this.zoneOccupancyModel = z;
    }

    public String getText() {
        return text;
    }

    public void setText(String t) {
        text = t;
    }

    public String getText_1() {
        return text_1;
    }

    public void setText_1(String t) {
        text_1 = t;
    }

    public int getOccupancy() {
        return occupancy;
    }

    public void setOccupancy(int o) {
        occupancy = o;
    }


}

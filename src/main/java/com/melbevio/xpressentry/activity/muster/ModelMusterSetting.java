/*
 * Holds one zone's id, name and a selected flag as plain mutable data, with a getter and setter
 * for each field.
 */
package com.melbevio.xpressentry.activity.muster;

class ModelMusterSetting {
    private int zoneId;
    private String ZoneName ;
    /**
     * Mutable through setSelected, so one instance can follow a checked state as it changes.
     */
    private boolean selected;

    public ModelMusterSetting(int zoneId, String zoneName, boolean selected) {
        this.zoneId = zoneId;
        ZoneName = zoneName;
        this.selected = selected;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return ZoneName;
    }

    public void setZoneName(String zoneName) {
        ZoneName = zoneName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

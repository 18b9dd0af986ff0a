package com.melbevio.xpressentry.activity.occupancy.zones;

import java.util.ArrayList;

/**
 * One zones row for the occupancy tree, with its child zones. The child list is never null and a
 * missing parent_zone_id reads as "", because ZoneFragment and ZoneAdapter use both unchecked.
 */
public class ZoneOccupancyModel {
    private int id;
    private String name;
    private String name_1;
    private String zoneOccupancy;
    private String parentZoneId = "";
    private ArrayList<ZoneOccupancyModel> childZoneList = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName_1() {
        return name_1;
    }

    public void setName_1(String name_1) {
        this.name_1 = name_1;
    }

    public void setZoneOccupancy(String zoneOccupancy) {
        this.zoneOccupancy = zoneOccupancy;
    }

    public String getParentZoneId() {
        return parentZoneId;
    }

    public void setParentZoneId(String parentZoneId) {
        this.parentZoneId = parentZoneId == null ? "" : parentZoneId;
    }

    public ArrayList<ZoneOccupancyModel> getChildZoneList() {
        return childZoneList;
    }

    public void setChildZoneList(ArrayList<ZoneOccupancyModel> childZoneList) {
        this.childZoneList = childZoneList == null ? new ArrayList<ZoneOccupancyModel>() : childZoneList;
    }
}

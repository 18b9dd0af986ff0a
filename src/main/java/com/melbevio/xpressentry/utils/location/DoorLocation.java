/*
 * Holds one door's id, name, position and GPS radius as DoorsMapActivity reads them from the doors
 * table. The activity draws a circle of that radius around the position. The fields are
 * package-private, so code in the same package reads them directly as well as through the
 * accessors.
 */
package com.melbevio.xpressentry.utils.location;

import android.location.Location;

public class DoorLocation {
    int doorID;
    String doorName;
    Location doorLocation;
    /**
     * Passed to CircleOptions.radius, so it is read as meters; only rows with a radius above 0 are
     * loaded.
     */
    int doorGpsRadius;

    public DoorLocation(int ID, String doorName, Location doorLocation, int doorGpsRadius) {
        this.doorID = ID;
        this.doorName = doorName;
        this.doorLocation = doorLocation;
        this.doorGpsRadius = doorGpsRadius;
    }

    public int getDoorID() {
        return doorID;
    }

    public void setDoorID(int doorID) {
        this.doorID = doorID;
    }

    public String getDoorName() {
        return doorName;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public Location getDoorLocation() {
        return doorLocation;
    }

    public void setDoorLocation(Location doorLocation) {
        this.doorLocation = doorLocation;
    }

    public int getDoorGpsRadius() {
        return doorGpsRadius;
    }

    public void setDoorGpsRadius(int doorGpsRadius) {
        this.doorGpsRadius = doorGpsRadius;
    }
}

/*
 * Holds one assigned item's ids, number, name and status as mutable fields, plus a scanned flag
 * that changes as the item is checked; nothing is validated, so unset strings stay null and unset
 * ids stay 0.
 */
package com.melbevio.xpressentry.activity.checkout;

/**
 * One item (a users_udfs row) assigned to a user, with the scanned flag set while the user checks
 * items in or out.
 */
public class AssignedItem {
    private int itemID;
    private int itemTypeID;
    private String itemNumber;
    private String itemStatus;
    private String itemName;
    /**
     * False on a new item; only setIsScanned changes it.
     */
    private boolean isScanned;

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public int getItemTypeID() {
        return itemTypeID;
    }

    public void setItemTypeID(int itemTypeID) {
        this.itemTypeID = itemTypeID;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public void setItemStatus(String itemStatus) {
        this.itemStatus = itemStatus;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean getIsScanned() {
        return isScanned;
    }

    public void setIsScanned(boolean isScanned) {
        this.isScanned = isScanned;
    }
}

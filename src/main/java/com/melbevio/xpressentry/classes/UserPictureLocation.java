/*
 * Pairs a user id with a picture path as a Serializable value held in two public strings.
 */
package com.melbevio.xpressentry.classes;

import java.io.Serializable;

public class UserPictureLocation implements Serializable {

    public String userID;
    public String path;

    public UserPictureLocation(String userID, String path) {
        this.userID = userID;
        this.path = path;
    }
}

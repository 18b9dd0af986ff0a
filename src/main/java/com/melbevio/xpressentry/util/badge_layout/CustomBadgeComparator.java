/*
 * Orders drawing objects by ascending z-order, so lower values are drawn first and higher ones on
 * top.
 */
package com.melbevio.xpressentry.util.badge_layout;

import com.melbevio.xpressentry.util.badge_layout.model.DrawingObject;

import java.util.Comparator;

public class CustomBadgeComparator implements Comparator<DrawingObject> {
    @Override
    public int compare(DrawingObject first, DrawingObject second) {

        return first.getzOrder() - second.getzOrder();


    }
}

/*
 * Orders drawing objects by ascending z-order, so lower values are drawn first and higher ones
 * paint over them.
 */
package com.melbevio.xpressentry.utils.badge_layout;

import com.melbevio.xpressentry.utils.badge_layout.model.DrawingObject;

import java.util.Comparator;

public class CustomBadgeComparator implements Comparator<DrawingObject> {

    @Override
    public int compare(DrawingObject o1, DrawingObject o2) {
        // ascending z-order
        return o1.getzOrder() - o2.getzOrder();
    }
}

package com.melbevio.xpressentry.activity.occupancy.multilevelview;

import java.util.List;

/**
 * An entry of a MultiLevelRecyclerView: its level (0 for top entries) is its view type, its
 * children are shown under it while it is expanded.
 */
public abstract class RecyclerViewItem {
    private final int level;
    private List<RecyclerViewItem> children;
    private boolean expanded = false;

    public RecyclerViewItem(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void addChildren(List<RecyclerViewItem> children) {
        this.children = children;
    }

    public List<RecyclerViewItem> getChildren() {
        return children;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}

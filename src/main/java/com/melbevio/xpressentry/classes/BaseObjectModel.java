package com.melbevio.xpressentry.classes;

/**
 * An id and a name for a spinner entry (company, group, role or US state). Gson fills it from
 * raw/states, so the field names must stay id and name.
 */
public class BaseObjectModel {
    private String id;
    private String name;

    public BaseObjectModel() {
    }

    public BaseObjectModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

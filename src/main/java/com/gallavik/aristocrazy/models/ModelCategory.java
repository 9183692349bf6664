package com.gallavik.aristocrazy.models;

import java.io.Serializable;
import java.util.List;

/**
 * One node of the category tree shown in the drawer; children nest the same type.
 */
public class ModelCategory implements Serializable {

    private int id;
    private String name;
    private int level;
    private List<ModelCategory> children;

    public ModelCategory(int id, String name, int level, List<ModelCategory> children) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.children = children;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public List<ModelCategory> getChildren() {
        return children;
    }
}

/*
 * One live category (id and name) of the playlist; a plain value, not stored in Realm.
 */
package com.milerix.ultra.models;

public class CategoryModel {

    private final String id, name;

    public CategoryModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }

    public String getName() { return name; }
}

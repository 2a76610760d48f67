// Part of this project's stand-in replacement for xUtils 2 (com.lidroid.xutils), written from the program's calls.
package com.lidroid.xutils.db.sqlite;

/** Selects every row of an entity's table (no conditions are needed by the program). */
public class Selector {
    private final Class<?> entityType;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** Used by DbUtils. */
    public Class<?> getEntityType() {
        return entityType;
    }
}

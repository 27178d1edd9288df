/*
 * Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: the values of one row;
 * getLong and getInt give 0 for SQL NULL.
 */
package kd.bos.dataentity.entity;

import kd.bos.algo.Row;

public class DynamicObject {
    private final Row row;

    public DynamicObject(Row row) {
        this.row = row;
    }

    public String getString(String name) {
        return row.getString(name);
    }

    public long getLong(String name) {
        Long value = row.getLong(name);
        return value == null ? 0L : value;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }
}

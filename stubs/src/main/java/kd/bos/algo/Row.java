/*
 * Stand-in for the host platform's kd.bos.algo.Row: one row that DB read, by lower-case column name.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String name) {
        Object value = values.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }

    /** Null for SQL NULL. */
    public Long getLong(String name) {
        Object value = values.get(name.toLowerCase());
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}

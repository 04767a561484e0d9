// Stands in for the platform's Row: one query row's columns, found whatever their case.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> columns;

    public Row(Map<String, Object> columns) {
        this.columns = columns;
    }

    public String getString(String column) {
        Object value = columns.get(column);
        return value == null ? null : value.toString();
    }
}

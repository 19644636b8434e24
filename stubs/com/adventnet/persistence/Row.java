// Stand-in for the persistence framework's row, which can't be had here: a table name and its
// column values. A row read from or added to RowStore remembers the stored row it stands for.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    Row stored;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }

    public String getString(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}

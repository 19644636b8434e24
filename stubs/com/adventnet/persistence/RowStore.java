// Stand-in for the persistence framework's database, which can't be had here: an in-memory store
// of rows by table. Reads hand out copies; a copy written back with updateRow changes the row it
// was read from. Only this project's own DB handlers and its example call it.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RowStore {

    private static final Map<String, List<Row>> TABLES = new HashMap<>();

    private RowStore() {
    }

    /** Copies of the rows of the table that the criteria matches; all of them when it is null. */
    public static synchronized List<Row> getRows(String tableName, Criteria criteria) {
        List<Row> rows = new ArrayList<>();
        for (Row row : TABLES.getOrDefault(tableName, new ArrayList<>())) {
            if (criteria == null || criteria.matches(row)) {
                rows.add(copy(row, row));
            }
        }
        return rows;
    }

    public static synchronized void addRow(Row row) {
        Row stored = copy(row, null);
        TABLES.computeIfAbsent(row.getTableName(), name -> new ArrayList<>()).add(stored);
        row.stored = stored;
    }

    public static synchronized void updateRow(Row row) {
        row.stored.values.putAll(row.values);
    }

    public static synchronized void deleteRows(String tableName, Criteria criteria) {
        TABLES.getOrDefault(tableName, new ArrayList<>()).removeIf(criteria::matches);
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Row copy(Row row, Row stored) {
        Row copy = new Row(row.getTableName());
        copy.values.putAll(row.values);
        copy.stored = stored;
        return copy;
    }
}

// Stand-in for the persistence framework's data object, which can't be had here: rows kept by
// table, in the order they were added. Written from this project's callers alone.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> tables = new LinkedHashMap<>();

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), name -> new ArrayList<>()).add(row);
    }

    public boolean isEmpty() {
        return tables.isEmpty();
    }

    public Iterator getRows(String tableName) {
        return tables.getOrDefault(tableName, new ArrayList<>()).iterator();
    }

    /** The first row of the table that the criteria matches, or null. */
    public Row getRow(String tableName, Criteria criteria) {
        for (Row row : tables.getOrDefault(tableName, new ArrayList<>())) {
            if (criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }

    /** Puts the row in place of the one here that stands for the same stored row, else adds it. */
    public void updateRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.getTableName(), name -> new ArrayList<>());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row || (row.stored != null && rows.get(i).stored == row.stored)) {
                rows.set(i, row);
                return;
            }
        }
        rows.add(row);
    }
}

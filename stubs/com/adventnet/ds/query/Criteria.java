// Stand-in for the persistence framework's query criteria, which can't be had here: a column, a
// value and a comparator (0 equal, 1 not equal, 8 in, whose value is an array), joined with and,
// evaluated against a row. Written from this project's callers alone.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.Objects;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria next;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria next) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.next = next;
    }

    public Column getColumn() {
        return column;
    }

    /** Returns a new Criteria that holds where both hold; this one is left as it is. */
    public Criteria and(Criteria criteria) {
        return new Criteria(column, value, comparator, next == null ? criteria : next.and(criteria));
    }

    public boolean matches(Row row) {
        Object actual = row.get(column.getColumnName());
        boolean matched;
        switch (comparator) {
            case 0:
                matched = Objects.equals(actual, value);
                break;
            case 1:
                matched = !Objects.equals(actual, value);
                break;
            case 8:
                matched = Arrays.asList((Object[]) value).contains(actual);
                break;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        return matched && (next == null || next.matches(row));
    }
}

package com.calvodex.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowStore;

import java.util.List;

/**
 * UES system parameters: named values that the agent server sets and clears while it runs.
 */
public class MEDynamicDBHandler {

    private static final MEDynamicDBHandler INSTANCE = new MEDynamicDBHandler();

    public static MEDynamicDBHandler getInstance() {
        return INSTANCE;
    }

    /** The parameter's value, or null when it is not set. */
    public String getUESSystemParam(String paramName) throws DataAccessException {
        List<Row> rows = RowStore.getRows("UESSystemParams", paramCriteria(paramName));
        return rows.isEmpty() ? null : rows.get(0).getString("PARAM_VALUE");
    }

    /** Sets the parameter, so that getUESSystemParam no longer gives null for it. */
    public void setUESSystemParam(String paramName) {
        if (RowStore.getRows("UESSystemParams", paramCriteria(paramName)).isEmpty()) {
            Row row = new Row("UESSystemParams");
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", "true");
            RowStore.addRow(row);
        }
    }

    public void deleteUESSystemParam(String paramName) {
        RowStore.deleteRows("UESSystemParams", paramCriteria(paramName));
    }

    private Criteria paramCriteria(String paramName) {
        return new Criteria(Column.getColumn("UESSystemParams", "PARAM_NAME"), paramName, 0);
    }
}

// Stands in for the platform's report list model: rows counted from 0, values by field key.
package kd.bos.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportListModel {

    private final List<DynamicObject> rows;

    public ReportListModel(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValue(int row, String fieldKey) {
        return rows.get(row).get(fieldKey);
    }
}

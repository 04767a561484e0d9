// Stands in for the platform's query service: flat rows of the selected names, read from the store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectProps, QFilter[] filters) {
        return query(entity, selectProps, filters, null, -1);
    }

    /** Rows come in stored order (the callers give no orderBy); with top, the first top rows. */
    public static DynamicObjectCollection query(String entity, String selectProps, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity, null);
        for (DynamicObject found : DataStore.find(entity, filters)) {
            if (rows.size() == top) {
                break;
            }
            DynamicObject row = rows.addNew();
            for (String prop : selectProps.split(",")) {
                List<Object> values = QFilter.valuesAt(found, prop.trim());
                row.set(prop.trim(), values.isEmpty() ? null : values.get(0));
            }
        }
        return rows;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }
}

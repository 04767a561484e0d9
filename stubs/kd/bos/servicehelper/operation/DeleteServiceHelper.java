// Stands in for the platform's delete operation: removes rows from the store.
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(MainEntityType entityType, Object[] ids) {
        return delete(entityType.getName(), new QFilter("id", "in", ids).toArray());
    }

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}

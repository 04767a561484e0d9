// Stands in for the platform's database: entity name -> rows by id, in memory. It takes and hands out
// copies, so a change counts only once saved.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new TreeMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> tables() {
        return new TreeMap<>(TABLES);
    }

    public static long newId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Copies of the rows of the entity that meet every filter; a null filter array meets all. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : TABLES.getOrDefault(entity, Map.of()).values()) {
            if (matches(row, filters)) {
                found.add(row.copy(null));
            }
        }
        return found;
    }

    /** Gives a new object and each new entry row an id, then stores a copy of each. */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            giveIds(object);
            TABLES.computeIfAbsent(object.getDynamicObjectType().getName(), name -> new LinkedHashMap<>())
                    .put(object.getPkValue(), object.copy(null));
        }
        return objects;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        Collection<DynamicObject> rows = TABLES.getOrDefault(entity, new LinkedHashMap<>()).values();
        int before = rows.size();
        rows.removeIf(row -> matches(row, filters));
        return before - rows.size();
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(row));
    }

    private static void giveIds(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null) {
            object.set("id", newId());
        } else if (id instanceof Number) {
            SEQUENCE.accumulateAndGet(((Number) id).longValue(), Math::max);
        }
        object.values().values().stream().filter(DynamicObjectCollection.class::isInstance)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(DataStore::giveIds));
    }
}

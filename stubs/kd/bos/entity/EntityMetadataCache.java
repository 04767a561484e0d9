// Stands in for the platform's metadata cache: the entities the host declares, by name.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    /** Filled by the host from its data file. */
    public static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new KDBizException("entity " + entity + " is not declared");
        }
        return type;
    }
}

// Stands in for the platform's DynamicObject: an entity's or entry row's values by name.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final String typeName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(String typeName) {
        this.typeName = typeName;
    }

    DynamicObject(String typeName, DynamicObject parent) {
        this(typeName);
        this.parent = parent;
    }

    /** The values as stored; the store and the JSON output read them. */
    @JsonValue
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, n -> new DynamicObjectCollection(n, this));
    }

    /**
     * This stub always reads id, whereas the platform reads whatever property the entity declares
     * as its primary key.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public Object getParent() {
        return parent;
    }

    /** The entity or entry this object belongs to, with the names it holds and those declared. */
    public MainEntityType getDynamicObjectType() {
        // Unlike the platform, where an object's type is the fixed metadata of its entity, this
        // stub builds a new type on each call from the names already set plus the declared ones,
        // so setting any name makes it a property.
        MainEntityType declared = EntityMetadataCache.TYPES.get(typeName);
        Map<String, DynamicProperty> properties = new LinkedHashMap<>();
        values.keySet().forEach(name -> properties.put(name, new DynamicProperty(name)));
        if (declared == null) {
            return new MainEntityType(typeName, typeName, null, properties);
        }
        properties.putAll(declared.getProperties());
        return new MainEntityType(typeName, declared.getDisplayName().getLocaleValue(), declared.getAppId(), properties);
    }

    public MainEntityType getDataEntityType() {
        return getDynamicObjectType();
    }

    /** A deep copy: entry rows are copied under the new object, references stay shared. */
    public DynamicObject copy(DynamicObject newParent) {
        DynamicObject copy = new DynamicObject(typeName, newParent);
        values.forEach((name, value) -> copy.values.put(name, value instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) value).copy(copy) : value));
        return copy;
    }
}

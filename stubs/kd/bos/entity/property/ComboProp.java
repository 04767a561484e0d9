// Stands in for the platform's ComboProp: a property whose values are items with a text each.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final Map<String, String> items;

    public ComboProp(String name, Map<String, String> items) {
        super(name);
        this.items = items;
    }

    public String getItemByName(String value) {
        return items.get(value);
    }
}

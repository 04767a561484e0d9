// Stands in for the platform's DynamicProperty: a property of an entity, shown under its own name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }
}

// Stands in for the platform's MainEntityType: an entity's name, display name, app and properties.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType {

    private final String name;
    private final LocaleString displayName;
    private final String appId;
    private final Map<String, DynamicProperty> properties;

    public MainEntityType(String name, String displayName, String appId, Map<String, DynamicProperty> properties) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.appId = appId;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getAppId() {
        return appId;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }
}

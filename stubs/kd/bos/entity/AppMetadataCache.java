// Stands in for the platform's app metadata: the apps the host declares, by id.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    /** Filled by the host from its data file. */
    public static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appId) {
        return APPS.get(appId);
    }
}

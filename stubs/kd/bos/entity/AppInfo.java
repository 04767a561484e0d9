// Stands in for the platform's app information: an app's name.
package kd.bos.entity;

public class AppInfo {

    private final String name;

    public AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

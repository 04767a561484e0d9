// Stands in for the platform's DynamicObjectCollection: the rows of an entry, or a list of references.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entryName;
    private final DynamicObject parent;

    public DynamicObjectCollection(String entryName, DynamicObject parent) {
        this.entryName = entryName;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryName, parent);
        add(row);
        return row;
    }

    DynamicObjectCollection copy(DynamicObject newParent) {
        DynamicObjectCollection copy = new DynamicObjectCollection(entryName, newParent);
        forEach(row -> copy.add(row.copy(newParent)));
        return copy;
    }
}

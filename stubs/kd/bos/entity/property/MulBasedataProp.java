// Stands in for the platform's MulBasedataProp: a property holding a list of references to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name) {
        super(name);
    }
}

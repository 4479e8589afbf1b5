/*
 * Stand-in for the host platform: the properties of an entity type in declaration order, found by
 * name without regard to case.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private static final long serialVersionUID = 1L;

    public DynamicProperty get(String name) {
        for (DynamicProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return name != null && get(name) != null;
    }

    /** The properties themselves (the collection is its own view). */
    public Collection<DynamicProperty> values() {
        return this;
    }
}

/*
 * Stand-in for the host platform: an entry (child rows) of an entity; each row is of the item type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry", itemType);
    }
}

/*
 * Stand-in for the host platform: the rows of an entry, or the rows a query returned.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType itemType;

    /** A collection of rows of no particular type. */
    public DynamicObjectCollection() {
        this(null, null);
    }

    /** The rows of the item type; the parent (the entity holding an entry) is not kept. */
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** Creates a row of the item type with its defaults and appends it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}

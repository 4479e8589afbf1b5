/*
 * Stand-in for the host platform: copies of data entities.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {
    /**
     * A copy of the data entity as the given type: its fields and entry rows (copied in turn);
     * referenced records are shared. With clearPrimaryKeyValue the copy and its rows have no id, so
     * they save as new records. Every property of the stand-in is stored, so onlyDbProperty changes
     * nothing.
     */
    public static Object clone(Object dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            if (!source.containsProperty(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    copy.getDynamicObjectCollection(p.getName()).add((DynamicObject) clone(row, rowType, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(p.getName()))) {
                copy.set(p.getName(), source.get(p.getName()));
            }
        }
        return copy;
    }
}

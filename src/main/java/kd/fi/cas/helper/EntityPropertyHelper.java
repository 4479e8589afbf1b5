package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * The property names of an entity as its metadata declares them.
 */
public class EntityPropertyHelper {

    /**
     * The names of the fields of the entity's entry (without the row's own id and sequence), or,
     * for a blank entry key, the names of the entity's own properties, entries included.
     */
    public static Set<String> getEntryPropertys(String entityId, String entryKey) {
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityId);
        Set<String> names = new LinkedHashSet<>();
        if (entryKey == null || entryKey.trim().isEmpty()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                names.add(property.getName());
            }
            return names;
        }
        DynamicObjectType row = ((EntryProp) entity.getProperty(entryKey)).getDynamicCollectionItemPropertyType();
        for (IDataEntityProperty property : row.getProperties()) {
            if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                names.add(property.getName());
            }
        }
        return names;
    }
}

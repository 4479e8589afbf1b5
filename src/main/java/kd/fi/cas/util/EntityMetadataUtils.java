package kd.fi.cas.util;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Looks up fields in entity metadata.
 */
public class EntityMetadataUtils {

    /** A field of the head or of an entry of the entity by name; null when there is none. */
    public static DynamicProperty getProperty(String entityKey, String propName) {
        return EntityMetadataCache.getDataEntityType(entityKey).findProperty(propName);
    }

    /** Whether the field belongs to an entry rather than to the head. */
    public static boolean isEntryField(MainEntityType entityType, String propName) {
        return entityType.getProperty(propName) == null && entityType.findEntryOf(propName) != null;
    }

    /** The entry of a bill with one entry (the first entry when there are several); null without entries. */
    public static EntryProp getEntryProp(MainEntityType entityType) {
        List<EntryProp> entries = entityType.getEntries();
        return entries.isEmpty() ? null : entries.get(0);
    }
}

/*
 * Stand-in for the host platform: the type of a data entity (bill head, entry row or query row),
 * its properties by name in declaration order. The row type of an entry knows the type that holds
 * the entry, so a serialized data entity finds its metadata type again when read back.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.ObjectStreamException;
import java.io.Serializable;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** The type holding this entry row type, or null. */
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        DynamicProperty old = properties.get(property.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
        if (property instanceof EntryProp) {
            ((EntryProp) property).getDynamicCollectionItemPropertyType().parent = this;
        }
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** A type read from entity metadata is written as a reference to it, and read back as the cached type. */
    protected Object writeReplace() throws ObjectStreamException {
        MainEntityType main = parent instanceof MainEntityType ? (MainEntityType) parent : null;
        if (main != null && EntityMetadataCache.isCached(main) && main.getProperty(name) instanceof EntryProp) {
            return new TypeRef(main.getName(), name);
        }
        return this;
    }

    /** The serialized form of a metadata type: entity id and, for an entry row type, the entry name. */
    public static class TypeRef implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String entity;
        private final String entry;

        public TypeRef(String entity, String entry) {
            this.entity = entity;
            this.entry = entry;
        }

        private Object readResolve() throws ObjectStreamException {
            MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
            return entry == null ? main : ((EntryProp) main.getProperty(entry)).getDynamicCollectionItemPropertyType();
        }
    }
}

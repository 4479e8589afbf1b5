/*
 * Stand-in for the host platform: a field that references a record of another (basedata) entity;
 * it holds that record's DynamicObject and is stored as the record's id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced entity. */
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}

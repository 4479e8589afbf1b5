/*
 * Stand-in for the host platform: a field holding several records of a basedata entity ("<entity>[]"
 * in the entity metadata). Its value is a collection of rows, each holding one record in
 * "fbasedataid" (its id also readable as "fbasedataid_id"); it is stored like an entry, in
 * t_<entity>_<field>.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends EntryProp {
    private static final long serialVersionUID = 1L;
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
        this.baseEntityId = baseEntityId;
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType row = new DynamicObjectType(name);
        row.addProperty(new DynamicProperty("id", "long"));
        row.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        row.addProperty(new DynamicProperty("seq", "int"));
        return row;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}

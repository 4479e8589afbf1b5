/*
 * Stand-in for the host platform: a field that references a record of an entity chosen per record:
 * the entity id is the value of another field of the same row (the type property). Stored as the
 * record's id.
 */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}

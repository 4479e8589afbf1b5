/*
 * Stand-in for the host platform: a property holding a collection of rows of one item type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String type, DynamicObjectType itemType) {
        super(name, type);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public String getAlias() {
        return "";
    }
}

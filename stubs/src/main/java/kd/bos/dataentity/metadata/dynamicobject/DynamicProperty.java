/*
 * Stand-in for the host platform: one property of an entity type, with the plain type named in the
 * entity metadata (text, int, long, decimal, date, boolean) and the default an empty field holds.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {
    private final String name;
    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** The metadata type word of this property. */
    public String getType() {
        return type;
    }

    /** The value a new or empty field holds. */
    public Object getDefaultValue() {
        switch (type) {
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
                return "";
            default:
                return null;
        }
    }
}

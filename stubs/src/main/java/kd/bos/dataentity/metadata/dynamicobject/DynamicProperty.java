/*
 * Stand-in for the host platform: one property of an entity type, with the plain type named in the
 * entity metadata (text, mtext, combo, int, long, decimal, date, boolean), its display name and the
 * default an empty field holds. Its column is f<name>.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String type;
    private String displayName;
    private Object defaultValue;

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

    public String getAlias() {
        return "f" + name;
    }

    /** The name shown to the user (from the metadata, else the property name). */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** This property's value on the given data entity. */
    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }

    /** The value a new field holds when the metadata names one ("default"). */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a new or empty field holds. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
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
            case "combo":
                return "";
            case "mtext":
                return new OrmLocaleValue("");
            default:
                return null;
        }
    }
}

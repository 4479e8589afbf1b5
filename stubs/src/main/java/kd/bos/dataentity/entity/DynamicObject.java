/*
 * Stand-in for the host platform: a data entity (bill, basedata record, entry row or query row).
 * Values are kept by property name; a basedata field holds the referenced DynamicObject, an entry
 * holds a DynamicObjectCollection, and a dotted name ("org.id") reads through a referenced record.
 * Typed getters give the platform's defaults for an empty field. A multi-language text field
 * ("mtext") holds an OrmLocaleValue. "<field>_id" reads the id of a basedata field. Asking for a property the type lacks throws ORMDesignException.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            } else {
                values.put(p.getName(), p.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new ORMDesignException("The entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    public Object get(String name) {
        if (name.endsWith("_id") && type.getProperty(name) == null && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            // the id of a basedata field, 0 when the field is empty
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref == null ? 0L : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object ref = get(name.substring(0, dot));
            if (ref == null) {
                return null;
            }
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(name.substring(dot + 1));
            }
            // a basedata field that still holds only the referenced id
            return "id".equals(name.substring(dot + 1)) ? ref : null;
        }
        return values.get(property(name).getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        if (value == null && p instanceof EntryProp) {
            getDynamicObjectCollection(name).clear();
            return;
        }
        if (value instanceof DynamicObjectCollection && p instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            if (((DynamicObjectCollection) value).getDynamicObjectType() != rowType) {
                // rows of another entity: their values of the same names go into new rows of this entry
                java.util.List<DynamicObject> from = new java.util.ArrayList<>((DynamicObjectCollection) value);
                rows.clear();
                for (DynamicObject row : from) {
                    DynamicObject to = rows.addNew();
                    for (DynamicProperty q : rowType.getProperties()) {
                        if (!(q instanceof EntryProp) && !"id".equals(q.getName()) && row.containsProperty(q.getName())) {
                            to.set(q.getName(), row.get(q.getName()));
                        }
                    }
                }
                return;
            }
            rows.clear();
            rows.addAll((DynamicObjectCollection) value);
            return;
        }
        if ("mtext".equals(p.getType()) && value != null && !(value instanceof LocaleString)) {
            value = new OrmLocaleValue(value.toString());
        }
        values.put(p.getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    @Override
    public Object getPkValue() {
        return containsProperty("id") ? values.get("id") : null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : new Date(((Date) v).getTime());
    }

    /** The text of a field as a LocaleString (a multi-language field's own value). */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** The value of the index-th property of the type (in declaration order). */
    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(type.getProperties().get(index).getName());
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

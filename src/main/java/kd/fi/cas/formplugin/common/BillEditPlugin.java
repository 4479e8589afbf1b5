package kd.fi.cas.formplugin.common;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Base of the module's bill edit plug-ins: short readers and writers of the fields of the bill
 * shown in the form, so that the plug-ins need not go through the data model for every field.
 */
public class BillEditPlugin extends AbstractBillPlugIn {

    /** The value of a header field. */
    protected Object getValue(String key) {
        return getModel().getValue(key);
    }

    /** The value of a field of an entry row. */
    protected Object getValue(String key, int row) {
        return getModel().getValue(key, row);
    }

    /** The value of a header field as text; an empty field gives an empty string. */
    protected String getString(String key) {
        Object value = getModel().getValue(key);
        return value == null ? "" : value.toString();
    }

    /** The record a basedata header field refers to, or null when it is empty. */
    protected DynamicObject getDynamicObject(String key) {
        return (DynamicObject) getModel().getValue(key);
    }

    /**
     * The primary key of the record a basedata header field refers to, or null when the field is
     * empty. A field that holds a plain id gives that id.
     */
    protected Long getPk(String key) {
        Object value = getModel().getValue(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    /** Sets a header field; the model fires the change event. */
    protected void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** Sets a field of an entry row; the model fires the change event. */
    protected void setValue(String key, Object value, int row) {
        getModel().setValue(key, value, row);
    }
}

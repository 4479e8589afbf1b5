/*
 * Stand-in for the host platform: the picker of a list's filter field is about to open: the field, the entity it picks from and the property it matches; listeners set the picker's filters.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final String refEntityId;
    private final String refPropKey;
    private List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId, String refPropKey) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.refPropKey = refPropKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }
}

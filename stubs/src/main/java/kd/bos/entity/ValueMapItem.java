/*
 * Stand-in for the host platform: one item of a combo field: the stored value, the name shown and
 * whether the item is offered.
 */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String value;
    private final LocaleString name;
    private final boolean itemVisible;

    public ValueMapItem(String value, LocaleString name, boolean itemVisible) {
        this.value = value;
        this.name = name;
        this.itemVisible = itemVisible;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }
}

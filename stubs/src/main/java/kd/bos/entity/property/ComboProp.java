/*
 * Stand-in for the host platform: a combo field; it holds the value of one of its items (text).
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo");
    }

    /** The items in metadata order. */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}

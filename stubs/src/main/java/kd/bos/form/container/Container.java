/*
 * Stand-in for the host platform: a control that holds other controls (its items, named in the form metadata as "Class(key1,key2)"), and can be collapsed.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<String> itemKeys = new ArrayList<>();
    private boolean collapse;

    /** The host names the items from the metadata. */
    public void setItemKeys(String... keys) {
        itemKeys.addAll(Arrays.asList(keys));
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String key : itemKeys) {
            items.add(getView().getControl(key));
        }
        return items;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}

/*
 * Stand-in for the host platform: the grid of an entry. Its items are a column per field of the entry, then the controls the metadata names (such as an operation column). It keeps what the code set on it (locked rows, operations hidden per row, column properties), tells its bind listeners each time it binds its rows, and sends hyperlink clicks to its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> dataBindListeners = listenerList();
    private final List<HyperLinkClickListener> hyperClickListeners = listenerList();
    private final Set<Integer> lockedRows = new HashSet<>();
    private final Map<Integer, List<String>> hiddenOperateItems = new HashMap<>();
    private final Map<String, Object> columnProperties = new HashMap<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    @Override
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (DynamicProperty p : getView().getModel().getEntryEntity(getKey()).getDynamicObjectType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                items.add(getView().getControl(p.getName()));
            }
        }
        items.addAll(super.getItems());
        return items;
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public boolean isRowLocked(int row) {
        return lockedRows.contains(row);
    }

    /** Hides these operations of the operation column on one row. */
    public void hideOperateItems(String operationColumnKey, int row, List<String> operateItems) {
        hiddenOperateItems.computeIfAbsent(row, r -> new ArrayList<>()).addAll(operateItems);
    }

    public List<String> getHiddenOperateItems(int row) {
        return hiddenOperateItems.getOrDefault(row, new ArrayList<String>());
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "." + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "." + property);
    }

    /** The grid binds its rows: each bind listener hears it. */
    public void bindData() {
        EntryGridBindDataEvent event = new EntryGridBindDataEvent(this);
        for (EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(event);
        }
    }

    /** A person clicks the hyperlink of a field on a row: the row becomes current and the listeners hear it. */
    public void hyperLinkClick(String fieldName, int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        perform(() -> {
            for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
                listener.hyperLinkClick(event);
            }
        });
    }
}

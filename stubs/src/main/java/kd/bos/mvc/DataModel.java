/*
 * Stand-in for the host platform: the data model of an open form: a new or loaded record, the current entry rows, and the propertyChanged event on each changed value (not between beginInit and endInit).
 */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private int initLevel;

    public DataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
    }

    public void createNewData() {
        data = new DynamicObject(type);
    }

    public void load(Object pk) {
        data = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (data == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with id " + pk);
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The record that holds the field: the head, or the given (or current) row of its entry. */
    private DynamicObject holder(String key, int row) {
        if (type.getProperty(key) != null) {
            return data;
        }
        EntryProp entry = type.findEntryOf(key);
        if (entry == null) {
            throw new IllegalArgumentException("The form " + type.getName() + " has no field " + key);
        }
        int index = row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        DynamicProperty p = holder.getDataEntityType().getProperty(key);
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = "".equals(value.toString()) || "0".equals(value.toString()) ? null
                    : BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
        }
        Object old = holder.get(key);
        holder.set(key, value);
        if (initLevel == 0 && !same(old, value)) {
            int rowIndex = holder == data ? 0 : getEntryEntity(type.findEntryOf(key).getName()).indexOf(holder);
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(rowIndex, old, value, holder)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        return getEntryRowCount(entryKey) - 1;
    }

    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel--;
    }
}

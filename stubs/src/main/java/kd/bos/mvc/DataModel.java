/*
 * Stand-in for the host platform: the data model of an open form: a new or loaded record, its entries (and entries of entry rows), the current rows, and the model events: propertyChanged on each changed value (not between beginInit and endInit), afterAddRow and afterDeleteRow. A value is turned into its field's type; a basedata field given an id holds the record loaded by that id.
 */
package kd.bos.mvc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel extends AbstractFormDataModel {
    private final MainEntityType type;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private DynamicObject data;
    private int initLevel;
    private boolean dataChanged;

    public DataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
    }

    /** A new record with its defaults and the empty entry rows the metadata asks for. */
    public void createNewData() {
        data = new DynamicObject(type);
        for (Map.Entry<String, Integer> rows : type.getNewRows().entrySet()) {
            for (int i = 0; i < rows.getValue(); i++) {
                data.getDynamicObjectCollection(rows.getKey()).addNew().set("seq", i + 1);
            }
        }
        // a new bill is of the bill type it was opened with, in the organisation signed in (its main organisation field)
        kd.bos.form.FormShowParameter parameter = view == null ? null : view.getFormShowParameter();
        if (parameter instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) parameter).getBillTypeId() != null) {
            data.set("billtype", convert(data, type.getProperty("billtype"), ((kd.bos.bill.BillShowParameter) parameter).getBillTypeId()));
        }
        long orgId = kd.bos.context.RequestContext.get().getOrgId();
        if (type.getMainOrgField() != null && orgId != 0L) {
            data.set(type.getMainOrgField(), convert(data, type.getProperty(type.getMainOrgField()), orgId));
        }
    }

    /** A new record a conversion built, as it is. */
    public void createFrom(DynamicObject converted) {
        data = converted;
    }

    /** A new record with the data of another one, without its ids, number and status. */
    public void createCopyOf(DynamicObject source) {
        data = new DynamicObject(type);
        copy(source, data);
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        for (DynamicProperty p : to.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                    copy(row, rows.addNew());
                }
            } else if (!"id".equals(name) && !"billno".equals(name) && !"billstatus".equals(name) && from.containsProperty(name)) {
                to.set(name, from.get(name));
            }
        }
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

    /** The entries to go down through, from the head, to the type that declares the key; null when no type does. */
    private static List<EntryProp> path(DynamicObjectType t, String key) {
        if (t.getProperty(key) != null) {
            return new ArrayList<>();
        }
        for (DynamicProperty p : t.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                List<EntryProp> sub = path(((EntryProp) p).getDynamicCollectionItemPropertyType(), key);
                if (sub != null) {
                    sub.add(0, (EntryProp) p);
                    return sub;
                }
            }
        }
        return null;
    }

    /** The property of a field or entry, wherever it is declared, or null. */
    public DynamicProperty findProperty(String key) {
        List<EntryProp> path = path(type, key);
        return path == null ? null : (path.isEmpty() ? type : path.get(path.size() - 1).getDynamicCollectionItemPropertyType()).getProperty(key);
    }

    private List<EntryProp> pathOf(String key) {
        List<EntryProp> path = path(type, key);
        if (path == null) {
            throw new IllegalArgumentException("The form " + type.getName() + " has no field or entry " + key);
        }
        return path;
    }

    /** The record that holds the key: the head, or a row of its entry (the given row, else the current one). */
    private DynamicObject holder(String key, int row, int parentRow) {
        return descend(pathOf(key), row, parentRow);
    }

    /** Goes down from the head through the entries: the last at row, the one above at parentRow, current rows where those are negative. */
    private DynamicObject descend(List<EntryProp> path, int row, int parentRow) {
        DynamicObject obj = data;
        for (int i = 0; i < path.size() && obj != null; i++) {
            String entry = path.get(i).getName();
            int index = i == path.size() - 1 ? row : i == path.size() - 2 ? parentRow : -1;
            obj = at(obj.getDynamicObjectCollection(entry), index < 0 ? getEntryCurrentRowIndex(entry) : index);
        }
        return obj;
    }

    private static DynamicObject at(DynamicObjectCollection rows, int index) {
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row, -1);
        return holder == null ? null : holder.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        List<EntryProp> path = pathOf(key);
        DynamicObject holder = descend(path, row, parentRow);
        if (holder == null) {
            return;
        }
        DynamicProperty p = holder.getDataEntityType().getProperty(key);
        value = convert(holder, p, value);
        Object old = holder.get(key);
        if (old instanceof DynamicObjectCollection) {
            old = new DynamicObjectCollection(((DynamicObjectCollection) old).getDynamicObjectType(), holder, (DynamicObjectCollection) old);
        }
        holder.set(key, value);
        if (!same(old, value)) {
            dataChanged = true;
            if (initLevel == 0 && view != null) {
                int rowIndex = path.isEmpty() ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(path.get(path.size() - 1).getName());
                view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(rowIndex, old, value, holder)}));
            }
        }
    }

    /**
     * The value in the field's type: numbers and flags from text or other numbers, a basedata record from its id (of the
     * entity the type field of the row names, for an item-class field; none where no entity is named), the rows of a multi-basedata field from the
     * records or ids given (an array or collection; null for none).
     */
    private static Object convert(DynamicObject holder, DynamicProperty p, Object value) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), holder);
            Iterable<?> items = value == null ? new ArrayList<>() : value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Iterable ? (Iterable<?>) value : Arrays.asList(value);
            for (Object item : items) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    item = ((DynamicObject) item).get("fbasedataid");
                }
                Object record = convert(holder, rows.getDynamicObjectType().getProperty("fbasedataid"), item);
                if (record != null) {
                    rows.addNew().set("fbasedataid", record);
                }
            }
            return rows;
        }
        if (value == null && Arrays.asList("long", "int", "boolean").contains(p.getType())) {
            // a number or flag field never holds null: clearing it gives its default
            return p.getDefaultValue();
        }
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        String text = value.toString().trim();
        if (p instanceof BasedataProp) {
            String entity = p instanceof ItemClassProp ? holder.getString(((ItemClassProp) p).getTypePropName()) : ((BasedataProp) p).getBaseEntityId();
            if (text.isEmpty() || "0".equals(text)) {
                return null;
            }
            if (entity == null || entity.isEmpty()) {
                return null;
            }
            Object pk = value instanceof String && text.matches("-?\\d+") ? (Object) Long.valueOf(text) : value;
            return BusinessDataServiceHelper.loadSingle(pk, entity);
        }
        switch (p.getType()) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.valueOf(text);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.valueOf(text);
            case "decimal":
                return value instanceof BigDecimal ? value : text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "text":
                return value instanceof Number || value instanceof Boolean || value instanceof Character ? text : value;
            case "date":
                return value instanceof String ? parseDate(text) : value;
            default:
                return value;
        }
    }

    /** A date typed as text: "yyyy-MM-dd", with " HH:mm:ss" or " HH:mm" after it; empty text is no date. */
    private static java.util.Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new java.text.SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** The ids of the rows: for the rows of a multi-basedata field, the records they hold. */
    private static List<Object> ids(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.containsProperty("fbasedataid") ? row.getLong("fbasedataid") : row.getPkValue());
        }
        return ids;
    }

    /** The rows of an entry; for the entry of an entry row, those of the current parent row. */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp entry = entryProp(entryKey);
        DynamicObject parent = descend(pathOf(entryKey), -1, -1);
        return parent == null ? new DynamicObjectCollection(entry.getDynamicCollectionItemPropertyType(), null)
                : parent.getDynamicObjectCollection(entryKey);
    }

    private EntryProp entryProp(String entryKey) {
        DynamicProperty p = findProperty(entryKey);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException("The form " + type.getName() + " has no entry " + entryKey);
        }
        return (EntryProp) p;
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return at(getEntryEntity(entryKey), row);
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
        return appendEntryRow(entryKey, getEntryRowCount(entryKey) - 1, 1)[0];
    }

    public int[] appendEntryRow(String entryKey, int row, int count) {
        int[] indexes = insertRows(entryKey, row, count);
        fireAfterAddRow(entryKey, indexes);
        return indexes;
    }

    /** Inserts new rows with their defaults after the given row (at the end when there is none) and numbers the rows again. */
    private int[] insertRows(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = row < 0 || row >= rows.size() ? rows.size() : row + 1;
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            rows.add(at + i, rows.remove(rows.size() - 1));
            indexes[i] = at + i;
        }
        renumber(rows);
        dataChanged = true;
        return indexes;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private void fireAfterAddRow(String entryKey, int[] indexes) {
        if (view != null && indexes.length > 0) {
            DynamicObjectCollection rows = getEntryEntity(entryKey);
            RowDataEntity[] added = new RowDataEntity[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
            }
            view.fireAfterAddRow(new AfterAddRowEventArgs(this, entryProp(entryKey), added));
        }
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = insertRows(entryKey, -1, setter.getCount());
        for (int r = 0; r < indexes.length; r++) {
            for (int f = 0; f < setter.getFields().size(); f++) {
                Object value = setter.getValue(f, r);
                if (value != null) {
                    setValue(setter.getFields().get(f), value, indexes[r]);
                }
            }
        }
        fireAfterAddRow(entryKey, indexes);
        return indexes;
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
        renumber(entryRows);
        dataChanged = true;
        if (getEntryCurrentRowIndex(entryKey) >= entryRows.size()) {
            currentRows.put(entryKey, entryRows.size() - 1);
        }
        if (view != null) {
            view.fireAfterDeleteRow(new AfterDeleteRowEventArgs(this, entryProp(entryKey)));
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel--;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }
}

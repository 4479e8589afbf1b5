/*
 * Stand-in for the host platform: a list control (the "billlistap" of a list, or one of several lists on a page). Its
 * layout comes from ListConfig. Each load fires setFilter to its listeners (the filter container's conditions filled
 * in), adds its own, the opener's and the plug-ins' filters, lets the list plug-ins put in a data provider
 * (beforeCreateListDataProvider), fetches the rows through it, fires packageData per cell and keeps the totals.
 * A list on a page loads when first read. A driver selects and clicks rows as a person would; the list keeps the
 * selection and the current row.
 */
package kd.bos.list;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private static final int PAGE_SIZE = 10000;

    private JSONObject config;
    private String entityId;
    private String mainOrg;
    private final List<ListField> listFields = new ArrayList<>();
    private final List<String> selectFields = new ArrayList<>();
    private String entryKey;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    private final ListModel listModel = new ListModel();
    private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
    private ListFilterParameter showFilterParameter = new ListFilterParameter();
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private QFilter filter;
    private String orderBy;
    private String lastOrderBy;

    private final List<SetFilterListener> setFilterListeners = listenerList();
    private final List<ListRowClickListener> rowClickListeners = listenerList();
    private final List<AbstractListPlugin> listPlugins = new ArrayList<>();
    private Consumer<Object> billOpener = pk -> { };

    private DynamicObjectCollection rows;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int focusRow = -1;
    private List<SummaryResult> summaryResults = new ArrayList<>();

    // ---- set-up by the host ----

    /** Lays the list out from the "lists" metadata of its form; entityId, when given, is the entity a list form lists. */
    public void configure(String formId, String entityId, boolean isolationOrg) {
        config = ListConfig.of(formId, getKey());
        this.entityId = entityId != null ? entityId : config.getString("entity");
        if (this.entityId == null) {
            throw new IllegalStateException("The metadata of " + formId + " names no entity for its list " + getKey());
        }
        MainEntityType type = getEntityType();
        mainOrg = config.getString("mainOrg") != null ? config.getString("mainOrg")
                : type.getProperty("org") instanceof BasedataProp ? "org" : null;
        orderBy = config.getString("orderBy");
        selectFields.add("id");
        JSONObject fields = config.getJSONObject("fields");
        if (fields == null) {
            for (DynamicProperty p : type.getProperties().values()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    listFields.add(new ListField(p.getName(), p.getName()));
                }
            }
        } else {
            for (String field : fields.keySet()) {
                listFields.add(new ListField(field, fields.getString(field)));
                int dot = field.indexOf('.');
                if (entryKey == null && dot > 0 && type.getProperty(field.substring(0, dot)) instanceof EntryProp) {
                    entryKey = field.substring(0, dot);
                    selectFields.add(entryKey + ".id");
                }
            }
        }
        for (ListField field : listFields) {
            if (!selectFields.contains(field.getFieldName())) {
                selectFields.add(field.getFieldName());
            }
        }
        addColumns(commonFilterColumns, config.getJSONArray("commonFilters"), true);
        addColumns(fastFilterColumns, config.getJSONArray("fastFilters"), false);
        for (FilterColumn column : commonFilterColumns) {
            String baseEntity = baseEntityOf(column.getFieldName());
            if (baseEntity != null) {
                MainEntityType base = EntityMetadataCache.getDataEntityType(baseEntity);
                String caption = base.getProperty("name") != null ? "name" : base.getProperty("number") != null ? "number" : "id";
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject record : EntityStore.query(baseEntity, "id," + caption, null, null, -1)) {
                    items.add(new ComboItem(new LocaleString(record.getString(caption)), String.valueOf(record.getPkValue())));
                }
                ((CommonFilterColumn) column).setComboItems(items);
            }
        }
        long orgId = RequestContext.get().getOrgId();
        FilterColumn orgColumn = mainOrgColumn();
        if (isolationOrg && orgColumn != null && orgId != 0) {
            orgColumn.setDefaultValue(String.valueOf(orgId));
        }
    }

    private static void addColumns(List<FilterColumn> to, JSONArray paths, boolean common) {
        for (int i = 0; paths != null && i < paths.size(); i++) {
            to.add(common ? new CommonFilterColumn(paths.getString(i)) : new FilterColumn(paths.getString(i)));
        }
    }

    /** The basedata entity a property path starts with, or null. */
    private String baseEntityOf(String path) {
        int dot = path.indexOf('.');
        DynamicProperty p = getEntityType().getProperty(dot > 0 ? path.substring(0, dot) : path);
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
    }

    private void ensureConfigured() {
        if (config == null) {
            configure(getView().getEntityId(), null, true);
        }
    }

    /** The list plug-ins of a list form: they hear the list's own events (provider, packaging, links, filter container). */
    public void addListPlugin(AbstractListPlugin plugin) {
        listPlugins.add(plugin);
    }

    public void setShowFilterParameter(ListFilterParameter showFilterParameter) {
        this.showFilterParameter = showFilterParameter;
    }

    /** How the host opens the bill of a row (its id). */
    public void setBillOpener(Consumer<Object> billOpener) {
        this.billOpener = billOpener;
    }

    // ---- what plug-ins call ----

    public String getEntityId() {
        ensureConfigured();
        return entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityId());
    }

    public ListModel getListModel() {
        return listModel;
    }

    public List<ListField> getListFields() {
        ensureConfigured();
        return listFields;
    }

    /** The property paths the list fetches (id, the entry row id when it shows entry rows, its columns). */
    public List<String> getCachedListFields() {
        ensureConfigured();
        return selectFields;
    }

    public ListFilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    /** The filters of the last fetch (an export fetches with them). */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    /** The main organisation condition of the filter container ("org in [ids]"), or null when it holds none. */
    public QFilter getMainOrgQFilter() {
        FilterColumn column = mainOrg == null ? null : mainOrgColumn();
        if (column == null || column.getFilterValues().isEmpty()) {
            return null;
        }
        return new QFilter(mainOrg, "in", typed(mainOrg, column.getFilterValues()));
    }

    public void refresh() {
        load();
    }

    public void refreshData() {
        load();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void selectAllRows() {
        int[] all = new int[getRows().size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        selectRows(all);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** The current row (the one last clicked or selected), or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow < 0 ? null : selectedRow(focusRow);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    // ---- loading ----

    /** Fetches the rows anew through the list's filters; the selection is cleared. */
    public void load() {
        ensureConfigured();
        SetFilterEvent event = new SetFilterEvent(this, null, containerFilters());
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(event);
        }
        List<QFilter> filters = new ArrayList<>(clientQueryFilterParameter.getQFilters());
        filters.add(filter);
        filters.addAll(showFilterParameter.getQFilters());
        filters.addAll(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        filters.add(event.getSpecialDataPermQFilter());
        filters.add(getMainOrgQFilter());
        filters.removeIf(f -> f == null);
        filterParameter = new ListFilterParameter();
        filterParameter.setQFilters(filters);
        lastOrderBy = event.getOrderBy() != null ? event.getOrderBy() : orderBy;
        ListDataProvider provider = provider(filters);
        rows = fetch(provider);
        summaryResults = provider.getSummaryResults();
        clearSelection();
        focusRow = -1;
    }

    private ListDataProvider provider(List<QFilter> filters) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this, listModel.getProvider());
        for (AbstractListPlugin plugin : listPlugins) {
            plugin.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider();
        provider.setEntityType(getEntityType());
        provider.setQueryBuilder(new QueryBuilder(entityId, String.join(",", selectFields), filters, lastOrderBy));
        return provider;
    }

    private DynamicObjectCollection fetch(ListDataProvider provider) {
        DynamicObjectCollection data;
        PageRowCacheUtils.setPageId(getView() == null ? null : getView().getPageId());
        try {
            data = provider.getData(0, PAGE_SIZE);
        } finally {
            PageRowCacheUtils.setPageId(null);
        }
        for (DynamicObject row : data) {
            for (ListField field : listFields) {
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(field.getFieldName()), row);
                for (AbstractListPlugin plugin : listPlugins) {
                    plugin.packageData(e);
                }
            }
        }
        return data;
    }

    /** The conditions of the filter container's columns other than the main organisation. */
    private List<QFilter> containerFilters() {
        List<QFilter> filters = new ArrayList<>();
        FilterColumn orgColumn = mainOrgColumn();
        for (FilterColumn column : filterColumns()) {
            List<Object> values = column.getFilterValues();
            String path = column.getFieldName();
            if (values.isEmpty() || column == orgColumn) {
                continue;
            }
            if ("date".equals(propertyType(path))) {
                Date begin = date(values.get(0));
                Calendar end = Calendar.getInstance();
                end.setTime(date(values.get(values.size() - 1)));
                end.add(Calendar.DAY_OF_MONTH, 1);
                filters.add(new QFilter(path, ">=", begin).and(new QFilter(path, "<", end.getTime())));
            } else {
                filters.add(new QFilter(path, "in", typed(path, values)));
            }
        }
        return filters;
    }

    private static Date date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + value, e);
        }
    }

    private List<Object> typed(String path, List<Object> values) {
        String type = propertyType(path);
        boolean isLong = "long".equals(type) || "basedata".equals(type);
        List<Object> result = new ArrayList<>();
        for (Object value : values) {
            result.add(isLong && !(value instanceof Number) ? Long.valueOf(value.toString()) : value);
        }
        return result;
    }

    /** The metadata type word of a property path of the listed entity (through entries and basedata), or null. */
    private String propertyType(String path) {
        DynamicObjectType type = getEntityType();
        DynamicProperty p = null;
        for (String part : path.split("\\.")) {
            if (type == null) {
                return null;
            }
            p = type.getProperty(part);
            if (p instanceof EntryProp) {
                type = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
            } else {
                type = null;
            }
        }
        return p == null ? null : p.getType();
    }

    /** The filter container's column of the main organisation, on its id or its name (it holds organisation ids), or null. */
    private FilterColumn mainOrgColumn() {
        FilterColumn column = column(mainOrg + ".id");
        return column != null ? column : column(mainOrg + ".name");
    }

    private FilterColumn column(String path) {
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().equals(path)) {
                return column;
            }
        }
        return null;
    }

    // ---- filter container ----

    /** The common filter columns, then the fast ones. */
    private List<FilterColumn> filterColumns() {
        List<FilterColumn> columns = new ArrayList<>(getCommonFilterColumns());
        columns.addAll(fastFilterColumns);
        return columns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        ensureConfigured();
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        ensureConfigured();
        return fastFilterColumns;
    }

    /** The values every common filter column holds, by property path. */
    public Map<String, List<Object>> getCommonFilterValues() {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (FilterColumn column : getCommonFilterColumns()) {
            values.put(column.getFieldName(), column.getDefaultValues());
        }
        return values;
    }

    /** A person picks values in a filter container column and searches: filterContainerSearchClick, then the rows load (with the list's afterBindData). */
    public void search(String fieldName, Object... values) {
        for (FilterColumn column : filterColumns()) {
            if (column.getFieldName().equals(fieldName)) {
                column.setDefaultValues(values);
            }
        }
        Map<String, List<Object>> current = new LinkedHashMap<>();
        current.put("FieldName", new ArrayList<Object>(Arrays.asList(fieldName)));
        current.put("Value", new ArrayList<>(Arrays.asList(values)));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, current);
        perform(() -> {
            for (AbstractListPlugin plugin : listPlugins) {
                plugin.filterContainerSearchClick(args);
            }
            if (getView() instanceof ListView) {
                ((ListView) getView()).loadRows();
            } else {
                load();
            }
        });
    }

    /** The records a filter column offers (of the basedata its path starts with), after the plug-ins' filterColumnSetFilter. */
    public DynamicObjectCollection getFilterColumnItems(String fieldName) {
        FilterColumnSetFilterEvent e = new FilterColumnSetFilterEvent(this, fieldName, getCommonFilterValues());
        perform(() -> {
            for (AbstractListPlugin plugin : listPlugins) {
                plugin.filterColumnSetFilter(e);
            }
        });
        int dot = fieldName.indexOf('.');
        String shown = dot > 0 ? fieldName.substring(dot + 1) : "id";
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        return EntityStore.query(baseEntityOf(fieldName), "id".equals(shown) ? "id" : "id," + shown, filters.toArray(new QFilter[0]), null, -1);
    }

    /** The records the basedata picker of a filter column offers, after the plug-ins' filterContainerBeforeF7Select. */
    public DynamicObjectCollection getFilterF7Items(String fieldName) {
        int dot = fieldName.indexOf('.');
        String refEntity = baseEntityOf(fieldName);
        String refProp = dot > 0 ? fieldName.substring(dot + 1) : "id";
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, refEntity, refProp);
        perform(() -> {
            for (AbstractListPlugin plugin : listPlugins) {
                plugin.filterContainerBeforeF7Select(e);
            }
        });
        return EntityStore.query(refEntity, "id".equals(refProp) ? "id" : "id," + refProp, e.getQfilters().toArray(new QFilter[0]), null, -1);
    }

    // ---- what a person does and sees ----

    /** The rows the list shows now (loaded on first read). */
    public DynamicObjectCollection getRows() {
        if (rows == null) {
            perform(this::load);
        }
        return rows;
    }

    /** The totals of the numeric columns over every row that meets the filters. */
    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    /** A person selects the rows at these positions (the last becomes the current row). */
    public void selectRows(int... rowIndexes) {
        clearSelection();
        for (int row : rowIndexes) {
            selectedRows.add(selectedRow(row));
            focusRow = row;
        }
    }

    /** A person clicks a row's check box: the row joins or leaves the selection, becomes current, and listRowClick fires. */
    public void clickRow(int row) {
        ListSelectedRow clicked = selectedRow(row);
        boolean removed = selectedRows.removeIf(r -> Objects.equals(r.getPrimaryKeyValue(), clicked.getPrimaryKeyValue())
                && Objects.equals(r.getEntryPrimaryKeyValue(), clicked.getEntryPrimaryKeyValue()));
        if (!removed) {
            selectedRows.add(clicked);
        }
        focusRow = row;
        ListRowClickEvent evt = new ListRowClickEvent(this);
        perform(() -> {
            for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
                listener.listRowClick(evt);
            }
        });
    }

    /** A person double-clicks a row: it alone is selected, listRowDoubleClick fires, and unless cancelled its bill opens. */
    public void doubleClickRow(int row) {
        selectRows(row);
        ListRowClickEvent evt = new ListRowClickEvent(this);
        perform(() -> {
            for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
                listener.listRowDoubleClick(evt);
            }
            if (!evt.isCancel()) {
                billOpener.accept(selectedRow(row).getPrimaryKeyValue());
            }
        });
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject record = getRows().get(index);
        ListSelectedRow row = new ListSelectedRow(record.getPkValue());
        if (record.containsProperty("billno")) {
            row.setBillNo(record.getString("billno"));
        }
        if (record.containsProperty("name")) {
            row.setName(record.getString("name"));
        }
        if (entryKey != null) {
            row.setEntry(entryKey, record.get(entryKey + ".id"));
        }
        if (mainOrg != null) {
            Object org;
            if (record.containsProperty(mainOrg + ".id")) {
                org = record.get(mainOrg + ".id");
            } else if (record.containsProperty(mainOrg)) {
                org = record.get(mainOrg);
            } else {
                DynamicObjectCollection found = EntityStore.query(entityId, mainOrg + ".id as org",
                        new QFilter("id", "=", record.getPkValue()).toArray(), null, 1);
                org = found.isEmpty() ? null : found.get(0).get("org");
            }
            org = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            row.setMainOrgId(org instanceof Number ? ((Number) org).longValue() : 0L);
        }
        return row;
    }

    // ---- export ----

    /**
     * Writes the rows that meet the last fetch's filters (only the selected ones when there are) to a workbook, one column a
     * list field. A condition "pageid = <page id>" on an entity without such a field keeps the rows that list page holds.
     */
    public File export() throws IOException {
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : filterParameter.getQFilters()) {
            if ("pageid".equalsIgnoreCase(f.getProperty()) && getEntityType().getProperty("pageid") == null) {
                List<Object> held = new ArrayList<>();
                if (rows != null && getView() != null && getView().getPageId().equals(String.valueOf(f.getValue()))) {
                    rows.forEach(r -> held.add(r.getPkValue()));
                }
                f = new QFilter("id", "in", held);
            }
            filters.add(f);
        }
        if (!selectedRows.isEmpty()) {
            filters.add(new QFilter("id", "in", Arrays.asList(selectedRows.getPrimaryKeyValues())));
        }
        DynamicObjectCollection data = fetch(provider(filters));
        File file = File.createTempFile(entityId + "_", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet(entityId);
            Row header = sheet.createRow(0);
            for (int c = 0; c < listFields.size(); c++) {
                header.createCell(c).setCellValue(listFields.get(c).getCaption());
            }
            for (int r = 0; r < data.size(); r++) {
                Row line = sheet.createRow(r + 1);
                for (int c = 0; c < listFields.size(); c++) {
                    String field = listFields.get(c).getFieldName();
                    Object value = data.get(r).containsProperty(field) ? data.get(r).get(field) : null;
                    Cell cell = line.createCell(c);
                    if (value instanceof BigDecimal || value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Date) {
                        cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").format((Date) value));
                    } else if (value instanceof DynamicObject) {
                        cell.setCellValue(String.valueOf(((DynamicObject) value).getPkValue()));
                    } else if (value != null) {
                        cell.setCellValue(value.toString());
                    }
                }
            }
            wb.write(out);
        }
        return file;
    }
}

/*
 * Stand-in for the host platform: an open report form. It opens like any form, and the report
 * form plug-ins get initDefaultQueryParam once the new data is created, before it is bound. When
 * the person runs the query, the filter is built from the form's values, every report form plug-in
 * verifies it, then the report's tree plug-in ("reportTree" in the form's metadata) and each data
 * plug-in ("reportLists": list key to plug-in class) run; their nodes and rows are kept for a
 * driver to read.
 */
package kd.bos.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.AbstractReportListDataPlugin;
import kd.bos.report.plugin.AbstractReportTreeDataPlugin;

public class ReportView extends FormView {
    private final Map<String, String> listPlugins = new LinkedHashMap<>();
    private final String treePlugin;
    private ReportQueryParam queryParam = new ReportQueryParam();
    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private List<TreeNode> treeNodes = new ArrayList<>();

    private ReportView(FormShowParameter parameter, MainEntityType meta) {
        super(parameter, meta, meta.getPlugins(), null);
        JSONObject raw = readMetadata(meta.getName());
        JSONObject lists = raw.getJSONObject("reportLists");
        if (lists != null) {
            for (String key : lists.keySet()) {
                listPlugins.put(key, lists.getString(key));
            }
        }
        treePlugin = raw.getString("reportTree");
    }

    /** Opens a report form by its form id. */
    public static ReportView show(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        ReportView view = new ReportView(parameter, EntityMetadataCache.getDataEntityType(formId));
        view.act(() -> view.open(null));
        return view;
    }

    /** The report form plug-ins get initDefaultQueryParam on the new data, before it is bound. */
    @Override
    protected void bindData(EventObject e) {
        queryParam = newQueryParam();
        fire(AbstractReportFormPlugin.class, p -> p.initDefaultQueryParam(queryParam));
        super.bindData(e);
    }

    /**
     * The person runs the query. Returns false when a plug-in refused the filter or a business
     * error was shown; the rows and nodes of the last query are then empty.
     */
    public boolean query() {
        queryParam = newQueryParam();
        rows.clear();
        treeNodes = new ArrayList<>();
        try {
            for (AbstractFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                    return false;
                }
            }
            if (treePlugin != null) {
                treeNodes = ((AbstractReportTreeDataPlugin) newPlugin(treePlugin)).query(queryParam, null);
            }
            for (Map.Entry<String, String> list : listPlugins.entrySet()) {
                List<Row> listRows = new ArrayList<>();
                try (DataSet dataSet = ((AbstractReportListDataPlugin) newPlugin(list.getValue())).query(queryParam, null)) {
                    for (Row row : dataSet) {
                        listRows.add(row);
                    }
                }
                rows.put(list.getKey(), listRows);
            }
            return true;
        } catch (KDException ex) {
            showErrorNotification(ex.getMessage());
            rows.clear();
            treeNodes = new ArrayList<>();
            return false;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The filter of the form's values: a multi-select basedata field gives the selected records. */
    private ReportQueryParam newQueryParam() {
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject data = getModel().getDataEntity();
        for (DynamicProperty property : data.getDataEntityType().getProperties().values()) {
            Object value = data.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection selected = (DynamicObjectCollection) value;
                if (selected.getDynamicObjectType() == null || selected.getDynamicObjectType().getProperty("fbasedataid") == null) {
                    continue;
                }
                DynamicObjectCollection records = new DynamicObjectCollection();
                for (DynamicObject row : selected) {
                    if (row.get("fbasedataid") != null) {
                        records.add(row.getDynamicObject("fbasedataid"));
                    }
                }
                value = records;
            }
            param.getFilter().addFilterItem(property.getName(), value);
        }
        return param;
    }

    private static Object newPlugin(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static JSONObject readMetadata(String formId) {
        try (InputStream in = ReportView.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return JSON.parseObject(scanner.useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query parameter of the last query (or the defaults before the first one). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The rows the data plug-in of a report list returned in the last query. */
    public List<Row> getRows(String listKey) {
        return rows.get(listKey);
    }

    public List<TreeNode> getTreeNodes() {
        return treeNodes;
    }
}

/*
 * Stand-in for the host platform: the base of import plug-ins. The host calls beforeSave with all
 * rows of the file (a plug-in checks them and removes the ones it rejects), then save. The
 * platform's save writes each row into a new bill of the form: it opens the bill form with its
 * plug-ins, sets the row's values (a basedata value is looked up by the keys it gives: number,
 * name, bankaccountnumber, or only its "importprop"), fires afterImportData on the form's plug-ins
 * and runs the save operation; a row that fails is logged and skipped. The result's data lists the
 * saved bills as maps with "id" and "billno".
 */
package kd.bos.form.plugin.impt;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            FormShowParameter parameter = new BillShowParameter();
            parameter.setFormId(ctx.getBillFormId());
            parameter.setAppId(ctx.getFormShowParameterAppId());
            FormView view = FormView.showForImport(parameter);
            try {
                IDataModel model = view.getModel();
                model.beginInit();
                try {
                    fill(model, rowdata.getData());
                } finally {
                    model.endInit();
                }
                ImportDataEventArgs args = new ImportDataEventArgs(view);
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    plugin.afterImportData(args);
                }
                OperationResult result = view.invokeOperation("save");
                if (result == null || !result.isSuccess()) {
                    String message = result != null && result.getMessage() != null ? result.getMessage() : view.getLastMessage();
                    logger.log(rowdata.getStartIndex(), message).fail();
                    continue;
                }
                DynamicObject bill = model.getDataEntity();
                Map<String, Object> one = new HashMap<>();
                one.put("id", bill.getPkValue());
                one.put("billno", bill.containsProperty("billno") ? bill.getString("billno") : null);
                saved.add(one);
            } catch (KDException | IllegalArgumentException ex) {
                logger.log(rowdata.getStartIndex(), ex.getMessage()).fail();
            }
        }
        return ApiResult.success(saved);
    }

    private static void fill(IDataModel model, JSONObject data) {
        DynamicObjectType type = model.getDataEntityType();
        for (String key : data.keySet()) {
            DynamicProperty property = type.getProperty(key);
            Object value = data.get(key);
            if (property instanceof EntryProp && value instanceof JSONArray) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                JSONArray rows = (JSONArray) value;
                for (int i = 0; i < rows.size(); i++) {
                    // the file's rows are written into the bill as data: no row event
                    int row = model.getEntryRowCount(key);
                    model.getEntryEntity(key).addNew().set("seq", row + 1);
                    JSONObject rowData = rows.getJSONObject(i);
                    for (String field : rowData.keySet()) {
                        DynamicProperty fieldProperty = rowType.getProperty(field);
                        if (fieldProperty != null && !(fieldProperty instanceof EntryProp) && !"id".equals(fieldProperty.getName())) {
                            model.setValue(field, toValue(fieldProperty, rowData.get(field)), row);
                        }
                    }
                }
            } else if (property != null && !(property instanceof EntryProp) && !"id".equals(property.getName())) {
                model.setValue(key, toValue(property, value));
            }
        }
    }

    /** The value of an import cell for the field: a basedata record's id, or the typed value. */
    private static Object toValue(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            if (!(value instanceof JSONObject)) {
                return value;
            }
            JSONObject ref = (JSONObject) value;
            String importProp = ref.getString("importprop");
            QFilter filter = null;
            for (String refKey : ref.keySet()) {
                if (!"importprop".equals(refKey) && (importProp == null || importProp.equals(refKey))) {
                    QFilter one = new QFilter(refKey, "=", ref.get(refKey));
                    filter = filter == null ? one : filter.and(one);
                }
            }
            String entity = ((BasedataProp) property).getBaseEntityId();
            DynamicObject found = filter == null ? null : QueryServiceHelper.queryOne(entity, "id", new QFilter[]{filter});
            if (found == null) {
                throw new KDBizException(String.format("“%s”的值%s在系统中不存在。", property.getDisplayName().getLocaleValue(), ref.toJSONString()));
            }
            return found.get("id");
        }
        String text = value.toString().trim();
        switch (property.getType()) {
            case "decimal":
                return text.isEmpty() ? null : new BigDecimal(text);
            case "long":
                return text.isEmpty() ? null : Long.valueOf(text);
            case "int":
                return text.isEmpty() ? null : Integer.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return value instanceof Date ? value : parseDate(text);
            default:
                return text;
        }
    }

    private static Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException(String.format("日期“%s”的格式不正确。", text));
        }
    }
}

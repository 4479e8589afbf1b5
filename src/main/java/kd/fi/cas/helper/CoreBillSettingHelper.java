package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;

/**
 * Core bill types an implementation adds to receipt and claim bills (cas_corebill_setting). A
 * setting names the core bill entity (number, name), the bill it applies to (applybill), whether
 * it serves collaborative (partially receivable) receipt types (ispartreceivable), the picker
 * form (formid), whether the number may be typed in (handinput) and the entry rows are picked
 * from (selectentity). Its paramentry rows (paramkey, srcfield) say which bill fields are passed
 * to the picker; its fieldentry rows (retkey, tgtfield) say which value of a picked core bill
 * (a property path of the core bill) goes into which field of the bill.
 */
public class CoreBillSettingHelper {

    private static final String ENTITY = "cas_corebill_setting";
    private static final String ALL_FIELDS = "id,number,name,formid,handinput,applybill,ispartreceivable,enable,selectentity,"
            + "paramentry.paramkey,paramentry.srcfield,fieldentry.retkey,fieldentry.tgtfield";

    /** Extension point called after core bills were picked into entry rows. */
    public interface ISelectCoreBillBack {
        void afterSelectCoreBill(String entryKey, int startRow, int size, IDataModel model, IFormView view);
    }

    /**
     * The enabled settings for the bill; with several receipt types on the bill every setting
     * applies, otherwise only those made for the collaborative flag of its receipt type.
     */
    public static List<DynamicObject> loadCoreBillSetting(String billEntity, boolean multiReceivingType, boolean partReceivable) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("applybill", "=", billEntity));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (!multiReceivingType) {
            filters.add(new QFilter("ispartreceivable", "=", partReceivable));
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY, ALL_FIELDS,
                filters.toArray(new QFilter[0]), "number")));
    }

    /** The core bill entities the settings name. */
    public static Set<String> getNumberBySetting(List<DynamicObject> settings) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject setting : settings) {
            numbers.add(setting.getString("number"));
        }
        return numbers;
    }

    /** The setting of the core bill type; null when none of the settings is for it. */
    public static DynamicObject filterCoreBillSetting(List<DynamicObject> settings, String coreBillType) {
        for (DynamicObject setting : settings) {
            if (setting.getString("number").equals(coreBillType)) {
                return setting;
            }
        }
        return null;
    }

    /** Adds the configured core bill types to the combo items, after the built-in ones and each once. */
    public static void setCoreBillTypeComboItem(String billEntity, boolean multiReceivingType, boolean partReceivable, List<ComboItem> items) {
        Set<String> present = new LinkedHashSet<>();
        for (ComboItem item : items) {
            present.add(item.getValue());
        }
        for (DynamicObject setting : loadCoreBillSetting(billEntity, multiReceivingType, partReceivable)) {
            if (present.add(setting.getString("number"))) {
                items.add(new ComboItem(new LocaleString(setting.getString("name")), setting.getString("number")));
            }
        }
    }

    /**
     * The custom parameters of the core bill picker: the setting's entity and each configured bill
     * field's value. A field that is not on the header is read from the current row of the entry
     * unless headerOnly is set.
     */
    public static Map<String, Object> dealShowF7CustomParams(DynamicObject setting, IDataModel model, boolean headerOnly) {
        Map<String, Object> params = new HashMap<>();
        params.put("entitynumber", setting.getString("number"));
        params.put("corebillsettingid", setting.getPkValue());
        for (DynamicObject row : setting.getDynamicObjectCollection("paramentry")) {
            String field = row.getString("srcfield");
            if (field == null || field.trim().isEmpty()) {
                continue;
            }
            Object value;
            if (model.getDataEntityType().getProperty(field) != null) {
                value = model.getValue(field);
            } else if (!headerOnly) {
                value = model.getValue(field, model.getEntryCurrentRowIndex("entry"));
            } else {
                continue;
            }
            params.put(row.getString("paramkey"), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return params;
    }

    /** Sets the entry of the core bill the picker lists rows of, for the built-in types and the configured ones. */
    public static void setCoreBillSelectEntity(String coreBillType, ListFilterParameter filterParameter) {
        String entry = null;
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
            entry = "payentry";
        } else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType)) {
            entry = "recplanentry";
        } else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(coreBillType)
                || ClaimCoreBillTypeEnum.CAS_AGENT_PAY_BILL.getValue().equals(coreBillType)) {
            entry = "entry";
        } else {
            DynamicObject setting = QueryServiceHelper.queryOne(ENTITY, "selectentity",
                    new QFilter[]{new QFilter("number", "=", coreBillType)});
            if (setting != null) {
                entry = setting.getString("selectentity");
            }
        }
        if (entry != null && !entry.trim().isEmpty()) {
            filterParameter.setSelectEntity(entry);
        }
    }

    /** Writes the values of one picked core bill into the bill: into the entry row, or the header for row -1. */
    public static void setClosedCallBackInfo(Map<String, Object> picked, DynamicObject setting, IFormView view, IDataModel model, int rowIndex) {
        for (DynamicObject row : setting.getDynamicObjectCollection("fieldentry")) {
            String key = row.getString("retkey");
            String field = row.getString("tgtfield");
            if (key == null || field == null || field.trim().isEmpty() || !picked.containsKey(key)) {
                continue;
            }
            if (rowIndex < 0) {
                model.setValue(field, picked.get(key));
            } else {
                model.setValue(field, picked.get(key), rowIndex);
            }
        }
    }

    /**
     * Resolves a typed core bill number (parameters billno and entitynumber) and writes the bill's
     * values like a pick; with showTip an unknown number is reported.
     */
    public static void setCoreBillInfo(DynamicObject setting, Map<String, Object> params, IFormView view, int rowIndex, boolean showTip) {
        String entity = String.valueOf(params.getOrDefault("entitynumber", setting.getString("number")));
        Object billNo = params.get("billno");
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : setting.getDynamicObjectCollection("fieldentry")) {
            if (row.getString("retkey") != null && !row.getString("retkey").trim().isEmpty()) {
                keys.add(row.getString("retkey"));
            }
        }
        DynamicObject bill = billNo == null ? null : QueryServiceHelper.queryOne(entity,
                keys.isEmpty() ? "id" : "id," + String.join(",", keys), new QFilter[]{new QFilter("billno", "=", billNo)});
        if (bill == null) {
            if (showTip && billNo != null) {
                view.showTipNotification(String.format(ResManager.loadKDString("核心单据%s不存在。", "CoreBillSettingHelper_0",
                        "fi-cas-helper", new Object[0]), billNo));
            }
            return;
        }
        Map<String, Object> picked = new HashMap<>();
        for (String key : keys) {
            picked.put(key, bill.get(key));
        }
        setClosedCallBackInfo(picked, setting, view, view.getModel(), rowIndex);
    }

    /** Lets the installed extensions finish the entry rows just filled from picked core bills. */
    public static void callSelectCoreBillBackExtPoint(String entryKey, int startRow, int size, IDataModel model, IFormView view) {
        PluginProxy<ISelectCoreBillBack> proxy = PluginProxy.create(ISelectCoreBillBack.class, "fi.cas.corebill.selectback");
        proxy.callReplace(plugin -> {
            plugin.afterSelectCoreBill(entryKey, startRow, size, model, view);
            return null;
        });
    }
}

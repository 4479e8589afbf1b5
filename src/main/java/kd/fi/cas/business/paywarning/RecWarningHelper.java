package kd.fi.cas.business.paywarning;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Warns of receipts entered twice before a receipt bill is submitted. Another receipt bill of the
 * same organisation, payer, currency, actual amount and business day is a possible duplicate;
 * each one found becomes a pending ("0") "cas_recwarnresult" record of the current user, shown in
 * a list where the user confirms them. The list returns true when nothing is left pending, and
 * the bill form then submits (close callback {@link #CALLBACK_REC_WARN}).
 */
public class RecWarningHelper {

    /** Close-callback key of the warning list opened by {@link #submitValidate}. */
    public static final String CALLBACK_REC_WARN = "CALLBACK_REC_WARN";

    private static final String WARN_ENTITY = "cas_recwarnresult";

    /** Checks the receipt bill for duplicates and submits it, or first lets the user confirm them. */
    public static void submitValidate(DynamicObject recBill, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        List<String> duplicates = findDuplicates(recBill);
        if (duplicates.isEmpty()) {
            view.invokeOperation("submit");
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        DeleteServiceHelper.delete(WARN_ENTITY, new QFilter[]{new QFilter("creater", "=", userId)});
        Date now = new Date();
        List<DynamicObject> results = new ArrayList<>();
        for (String billNo : duplicates) {
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(WARN_ENTITY);
            result.set("billno", billNo);
            result.set("status", "0");
            result.set("creater", userId);
            result.set("createtime", now);
            results.add(result);
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(WARN_ENTITY);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("sumAll", 1);
        parameter.setCustomParam("sumWarn", duplicates.size());
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_REC_WARN));
        view.showForm(parameter);
    }

    /** Numbers of the other receipt bills that look like the same receipt. */
    private static List<String> findDuplicates(DynamicObject recBill) {
        List<String> numbers = new ArrayList<>();
        DynamicObject org = recBill.getDynamicObject("org");
        DynamicObject currency = recBill.getDynamicObject("currency");
        Date bizDate = recBill.getDate("bizdate");
        if (org == null || currency == null || bizDate == null) {
            return numbers;
        }
        Date dayStart = DateUtils.truncateDate(bizDate);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", org.getPkValue()));
        filters.add(new QFilter("currency", "=", currency.getPkValue()));
        filters.add(new QFilter("actrecamt", "=", recBill.getBigDecimal("actrecamt")));
        filters.add(new QFilter("bizdate", ">=", dayStart).and(new QFilter("bizdate", "<", DateUtils.getNextDay(dayStart, 1))));
        filters.add(new QFilter("payertype", "=", recBill.getString("payertype")));
        Object payer = recBill.get("payer");
        if (payer != null && !"0".equals(String.valueOf(payer))) {
            filters.add(new QFilter("payer", "=", payer));
        } else {
            filters.add(new QFilter("payername", "=", recBill.getString("payername")));
        }
        Object id = recBill.getPkValue();
        if (id != null) {
            filters.add(new QFilter("id", "!=", id));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_recbill", "id,billno", filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            numbers.add(row.getString("billno"));
        }
        return numbers;
    }
}

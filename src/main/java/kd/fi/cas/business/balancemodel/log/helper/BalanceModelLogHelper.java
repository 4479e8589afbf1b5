package kd.fi.cas.business.balancemodel.log.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;

/**
 * Records every change of a journal or statement that moves a balance in the balance-model log
 * ("cas_balancemodellog"): the record's entity and id, its organisation, account, currency, date
 * and amounts, and what was done to it.
 */
public class BalanceModelLogHelper {

    /** Entity of the log records. */
    public static final String LOG_ENTITY = "cas_balancemodellog";

    /** Logs the given saved journals or statements with the operation done to them. */
    public static void doBalanceModelLog(DynamicObject[] records, OperateType operateType) {
        if (records == null || records.length == 0) {
            return;
        }
        Date now = new Date();
        DynamicObject[] logs = new DynamicObject[records.length];
        for (int i = 0; i < records.length; i++) {
            DynamicObject record = records[i];
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            log.set("billtype", record.getDataEntityType().getName());
            log.set("billid", record.getPkValue());
            log.set("org", pk(record, "org"));
            log.set("accountbank", pk(record, "accountbank"));
            log.set("currency", pk(record, "currency"));
            log.set("bizdate", record.containsProperty("bookdate") ? record.getDate("bookdate") : record.getDate("bizdate"));
            log.set("debitamount", record.getBigDecimal("debitamount"));
            log.set("creditamount", record.getBigDecimal("creditamount"));
            log.set("operatetype", operateType.getValue());
            log.set("createtime", now);
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }

    private static Object pk(DynamicObject record, String field) {
        if (!record.containsProperty(field)) {
            return null;
        }
        Object value = record.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}

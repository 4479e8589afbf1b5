/*
 * Replacement for the bank module's automatic matching: each selected transaction detail not yet
 * matched (receredtype "1") is matched with the first business bill, of the kinds asked for in
 * their order, whose unmatched amount on the detail's side equals the detail's amount (credit for
 * receipts, debit for payments) and whose currency and bank account are the detail's; a bill is
 * matched once per run.
 * Each match is recorded as by AutoMatchHelperService under the given operation number.
 */
package kd.bos.servicehelper.dispatch.tmc.bei;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.param.AutoMatchInfoParam;

public class AutoMatchHelper {

    public boolean autoMatchByBizType(ListSelectedRowCollection selectedRows, List<String> bizTypes, String opNumber, String direction) {
        boolean rec = "rec".equals(direction);
        Set<String> used = new HashSet<>();
        boolean matched = false;
        for (Object pk : selectedRows.getPrimaryKeyValues()) {
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(pk, AutoMatchHelperService.DETAIL);
            boolean open = detail != null && !"1".equals(detail.getString("receredtype"));
            BigDecimal amount = open ? detail.getBigDecimal(rec ? "creditamount" : "debitamount") : BigDecimal.ZERO;
            if (amount.signum() == 0) {
                continue;
            }
            for (String bizType : bizTypes) {
                String[] kind = AutoMatchHelperService.kind(0, bizType);
                DynamicObject bill = kind == null || !EntityMetadataCache.exists(kind[1]) ? null : findBill(kind, rec, detail, amount, used);
                if (bill != null) {
                    used.add(kind[1] + "#" + bill.get("id"));
                    String traceType = "cas_exchangebill".equals(kind[1]) ? (rec ? "buy" : "sell") : "";
                    AutoMatchHelperService.record(new AutoMatchInfoParam(rec ? "bei_intelrec" : "bei_intelpay", detail.getString("billno"),
                            (Long) detail.getPkValue(), kind[1], bill.getString("billno"), bill.getLong("id"), 0L, id(detail, "currency"),
                            traceType, amount, "", detail.getDate("bizdate"), opNumber, direction), "automatch", false);
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    private static DynamicObject findBill(String[] kind, boolean rec, DynamicObject detail, BigDecimal amount, Set<String> used) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(kind[1]);
        int side = rec ? 2 : 5;
        if (type.getProperty(kind[side + 2]) == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(kind[side + 2], "=", amount));
        for (int i = 0; i < 2; i++) {
            Long ref = id(detail, i == 0 ? "currency" : "accountbank");
            if (type.getProperty(kind[side + i]) != null && ref != 0L) {
                filters.add(new QFilter(kind[side + i], "=", ref));
            }
        }
        for (DynamicObject bill : QueryServiceHelper.query(kind[1], "id,billno", filters.toArray(new QFilter[0]), "id")) {
            if (!used.contains(kind[1] + "#" + bill.get("id"))) {
                return bill;
            }
        }
        return null;
    }

    private static Long id(DynamicObject obj, String field) {
        DynamicObject ref = obj.containsProperty(field) ? obj.getDynamicObject(field) : null;
        return ref == null ? 0L : Long.valueOf(ref.getPkValue().toString());
    }
}

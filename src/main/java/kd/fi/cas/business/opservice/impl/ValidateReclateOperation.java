package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Checks, before a bill's business is reversed, that no downstream bill depends on it.
 */
public class ValidateReclateOperation {

    private final DynamicObject bill;

    public ValidateReclateOperation(DynamicObject bill) {
        this.bill = bill;
    }

    /**
     * Throws a business exception naming the downstream bills when the bill tracker links the
     * bill to any bill of the given entities.
     */
    public void targetBillReverseOpValidate(List<String> targetEntities) {
        Object pk = bill.getPkValue();
        if (pk == null) {
            return;
        }
        Long billId = Long.valueOf(pk.toString());
        Map<String, ? extends Set<Long>> targets = BFTrackerServiceHelper.findTargetBills(bill.getDataEntityType().getName(), new Long[]{billId});
        List<String> numbers = new ArrayList<>();
        for (String entity : targetEntities) {
            Set<Long> ids = targets.get(entity);
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,billno", new QFilter[]{new QFilter("id", "in", ids)})) {
                numbers.add(row.getString("billno"));
            }
        }
        if (!numbers.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据“%1$s”已生成下游单据%2$s，不能撤销。",
                    "ValidateReclateOperation_0", "fi-cas-business"), bill.getString("billno"), String.join(",", numbers)));
        }
    }
}

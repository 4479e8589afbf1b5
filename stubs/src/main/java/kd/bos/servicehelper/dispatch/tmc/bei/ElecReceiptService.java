/*
 * Replacement for the bank module's electronic receipt service: the electronic receipts
 * (bei_elecreceipt, each of one transaction detail) of business bills are those of the transaction
 * details the bill tracker links to the bills.
 */
package kd.bos.servicehelper.dispatch.tmc.bei;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class ElecReceiptService {

    public List<Object> getReceiptIdsByBills(String entityName, List<Long> billIds) {
        List<Object> receiptIds = new ArrayList<>();
        Set<Long> detailIds = BFTrackerServiceHelper.findTargetBills(entityName, billIds.toArray(new Long[0]))
                .getOrDefault(AutoMatchHelperService.DETAIL, new HashSet<>());
        if (!detailIds.isEmpty()) {
            for (DynamicObject receipt : QueryServiceHelper.query("bei_elecreceipt", "id",
                    new QFilter[]{new QFilter("detail", "in", detailIds)}, "id")) {
                receiptIds.add(receipt.get("id"));
            }
        }
        return receiptIds;
    }
}

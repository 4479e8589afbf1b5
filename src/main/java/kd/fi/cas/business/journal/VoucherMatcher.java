package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Finds the vouchers ("gl_voucher") journals are booked on: a journal made from a voucher is
 * booked on that voucher, any other journal on the vouchers the bill tracker links to its source
 * bill.
 */
public class VoucherMatcher {

    private static final String VOUCHER = "gl_voucher";

    /**
     * The ids of the vouchers of each journal (read with sourcebilltype and sourcebillid); every
     * journal is in the result, one without vouchers with an empty collection.
     */
    public Map<DynamicObject, Collection<Long>> findRelatedVouchers(List<DynamicObject> journals, String journalEntity) {
        Map<DynamicObject, Collection<Long>> result = new LinkedHashMap<>();
        for (DynamicObject journal : journals) {
            String sourceType = journal.getString("sourcebilltype");
            long sourceId = journal.getLong("sourcebillid");
            Collection<Long> voucherIds = new TreeSet<>();
            if (VOUCHER.equals(sourceType)) {
                if (sourceId != 0L) {
                    voucherIds.add(sourceId);
                }
            } else if (sourceType != null && !sourceType.isEmpty() && sourceId != 0L) {
                Set<Long> targets = BFTrackerServiceHelper.findTargetBills(sourceType, new Long[]{sourceId}).get(VOUCHER);
                if (targets != null) {
                    voucherIds.addAll(targets);
                }
            }
            result.put(journal, new ArrayList<>(voucherIds));
        }
        return result;
    }
}

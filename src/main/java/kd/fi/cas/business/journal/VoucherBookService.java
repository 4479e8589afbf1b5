package kd.fi.cas.business.journal;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the vouchers ("gl_voucher") journals are booked on.
 */
public class VoucherBookService {

    /** The vouchers of all journals, keyed by voucher id, with the given fields. */
    public Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherJournalMap, String fields) {
        Set<Long> ids = new HashSet<>();
        for (Collection<Long> voucherIds : voucherJournalMap.values()) {
            ids.addAll(voucherIds);
        }
        Map<Long, DynamicObject> vouchers = new HashMap<>();
        if (ids.isEmpty()) {
            return vouchers;
        }
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id," + fields, new QFilter[]{new QFilter("id", "in", ids)})) {
            vouchers.put(voucher.getLong("id"), voucher);
        }
        return vouchers;
    }
}

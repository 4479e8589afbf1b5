package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Finds the bank transaction details linked to business bills through the bill tracker, and the
 * electronic receipts of the bills through the bank interconnection service.
 */
public class HandLinkBillHelper {

    private static final String TRANS_DETAIL = "bei_transdetail";

    /**
     * For each bill id, the ids of the transaction details the bill tracker links to that bill
     * (sorted); a bill with no detail is left out.
     */
    public static Map<Long, List<Long>> showBotpRtansDetails(List<Long> bizBillIds, String entityName) {
        Map<Long, List<Long>> bizBillToDetails = new LinkedHashMap<>();
        for (Long billId : bizBillIds) {
            Set<Long> detailIds = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId})
                    .getOrDefault(TRANS_DETAIL, new HashSet<>());
            if (!detailIds.isEmpty()) {
                List<Long> sorted = new ArrayList<>(detailIds);
                sorted.sort(null);
                bizBillToDetails.put(billId, sorted);
            }
        }
        return bizBillToDetails;
    }

    /** The detail ids of all bills in one list, bill by bill in the order of bizBillIds. */
    public static List<Long> sortDetailIdsByBizBillIds(List<Long> bizBillIds, Map<Long, List<Long>> bizBillToDetails) {
        List<Long> detailIds = new ArrayList<>();
        for (Long billId : bizBillIds) {
            List<Long> details = bizBillToDetails.get(billId);
            if (details != null) {
                detailIds.addAll(details);
            }
        }
        return detailIds;
    }

    /**
     * The ids of the electronic receipts the bank interconnection service ("tmc", "bei",
     * "ElecReceiptService") holds for the bills of the entity.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getReceiptIdsByInvokeBeiService(String entityName, List<Long> bizBillIds) {
        if (bizBillIds == null || bizBillIds.isEmpty()) {
            return new ArrayList<>();
        }
        Object ids = DispatchServiceHelper.invokeBizService("tmc", "bei", "ElecReceiptService",
                "getReceiptIdsByBills", entityName, new ArrayList<>(bizBillIds));
        return ids == null ? new ArrayList<>() : new ArrayList<>((List<Object>) ids);
    }
}

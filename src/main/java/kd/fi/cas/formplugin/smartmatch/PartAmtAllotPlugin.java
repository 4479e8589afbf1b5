package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Allots the amounts of bank transaction details across the amounts of business bills for a
 * many-to-many manual match.
 */
public class PartAmtAllotPlugin {

    /**
     * Spreads each detail amount over the bills in turn, each pair taking what is left of both
     * sides, until the details or the bills are used up.
     *
     * @param detailAmtMap detail id to its amount
     * @param bizBillAmtMap "billid,billentryid" to the bill amount
     * @return "detailId,billid,billentryid" to the allotted amount, zero for every pair that got none
     */
    public static Map<String, BigDecimal> getRecMatchAmtMap(Map<String, BigDecimal> detailAmtMap, Map<String, BigDecimal> bizBillAmtMap) {
        Map<String, BigDecimal> billLeft = new LinkedHashMap<>(bizBillAmtMap);
        Map<String, BigDecimal> allotted = new HashMap<>(detailAmtMap.size() * bizBillAmtMap.size() * 2);
        for (Map.Entry<String, BigDecimal> detail : detailAmtMap.entrySet()) {
            BigDecimal detailLeft = detail.getValue();
            for (Map.Entry<String, BigDecimal> bill : billLeft.entrySet()) {
                BigDecimal amount = detailLeft.min(bill.getValue()).max(BigDecimal.ZERO);
                allotted.put(detail.getKey() + "," + bill.getKey(), amount);
                detailLeft = detailLeft.subtract(amount);
                bill.setValue(bill.getValue().subtract(amount));
            }
        }
        return allotted;
    }
}

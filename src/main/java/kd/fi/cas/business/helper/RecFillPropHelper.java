package kd.fi.cas.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Fills derived amounts of receipt bills.
 */
public class RecFillPropHelper {

    /**
     * Gives the rounding difference between the header local amount and the rows to the last
     * recalculated row: its local amount becomes the header local amount minus the local amounts
     * of all other rows. An index of -1 (no row recalculated) changes nothing.
     */
    public static void calcLastRowELocalAmt(BigDecimal headLocalAmt, DynamicObjectCollection entries, int lastRowIndex) {
        if (lastRowIndex < 0 || entries == null || lastRowIndex >= entries.size() || headLocalAmt == null) {
            return;
        }
        BigDecimal others = BigDecimal.ZERO;
        for (int i = 0; i < entries.size(); i++) {
            if (i != lastRowIndex) {
                BigDecimal local = entries.get(i).getBigDecimal("e_localamt");
                others = others.add(local == null ? BigDecimal.ZERO : local);
            }
        }
        DynamicObject lastRow = entries.get(lastRowIndex);
        lastRow.set("e_localamt", headLocalAmt.subtract(others));
    }
}

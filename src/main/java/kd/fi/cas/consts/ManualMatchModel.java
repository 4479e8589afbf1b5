package kd.fi.cas.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Statuses a business bill of another module must have before the matching workbench offers it
 * for a hand match with bank transaction details.
 */
public class ManualMatchModel {
    /** Pay statuses of an agent payment entry that has been paid out. */
    public static final List<String> AGENT_ENTRY_PAY_PAYSTATUS = Collections.unmodifiableList(Arrays.asList("paid", "partpaid"));
    /** Bill statuses of a funds transfer-up or transfer-down bill: audited. */
    public static final List<String> FCA_TRANS_BILL_STATUS = Collections.singletonList("C");
    /** Pay statuses of a funds transfer entry that has been paid out. */
    public static final List<String> FCA_TRANS_ENTRY_PAYSTATUS = Collections.unmodifiableList(Arrays.asList("paid", "partpaid"));
    /** Paid statuses of a settlement-centre transfer handling bill that has been paid out. */
    public static final List<String> IFM_TRANSHANDL_PAYSTATUS = Collections.unmodifiableList(Arrays.asList("paid", "partpaid"));

    private ManualMatchModel() {
    }
}

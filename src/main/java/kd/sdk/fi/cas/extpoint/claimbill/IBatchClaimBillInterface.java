package kd.sdk.fi.cas.extpoint.claimbill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of the batch claim: lets an extension complete a claim bill built from a row of
 * the batch claim before it is saved.
 */
public interface IBatchClaimBillInterface {

    /**
     * @param type "rec" or "pay"
     * @param claimBill the claim bill built for the row
     * @param claimBillFirstEntryRow its first entry row
     * @param batchClaimBillCurrentRow the row of the batch claim
     * @return the bill to save in its place, or null to keep claimBill
     */
    DynamicObject setClaimBillExt(String type, DynamicObject claimBill, DynamicObject claimBillFirstEntryRow,
            DynamicObject batchClaimBillCurrentRow);
}

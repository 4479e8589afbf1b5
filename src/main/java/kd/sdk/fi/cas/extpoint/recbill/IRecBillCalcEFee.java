package kd.sdk.fi.cas.extpoint.recbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of the receipt bill: lets an extension compute the fee share of one entry row
 * in place of the proportional share.
 */
public interface IRecBillCalcEFee {

    /**
     * @param recBill the receipt bill being edited
     * @param rowIndex index of the entry row
     * @return the row's fee
     */
    BigDecimal calcEFee(DynamicObject recBill, int rowIndex);
}

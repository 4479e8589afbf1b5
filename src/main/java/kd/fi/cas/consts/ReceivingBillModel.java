package kd.fi.cas.consts;

import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;

/**
 * Field rules of the receipt bill (cas_recbill) that the import checks against.
 */
public class ReceivingBillModel {
    /** Values allowed in the head field biztype. */
    public static final String[] HEAD_ENUMS_BIZTYPE = {RecTypeEnum.SalesRec.toString(), RecTypeEnum.OtherRec.toString()};
    /** Values allowed in the head field payertype. */
    public static final String[] HEAD_ENUMS_PAYERTYPE = {AsstActTypeEnum.CUSTOMER.getValue(), AsstActTypeEnum.SUPPLIER.getValue(),
            AsstActTypeEnum.EMPLOYEE.getValue(), AsstActTypeEnum.COMPANY.getValue(), AsstActTypeEnum.OTHER.getValue()};

    private ReceivingBillModel() {
    }
}

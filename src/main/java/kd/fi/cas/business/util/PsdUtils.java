package kd.fi.cas.business.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rules of payment scheduling for payment bills.
 */
public class PsdUtils {

    /** Business type of a payment bill paid on behalf of another unit (entrusted payment). */
    public static final String ENTRUST_BUSINESS_TYPE = "entrustpay";

    /** Whether the payment bill is an entrusted payment, so its scheduled payment links back to it. */
    public static boolean isEntrust(DynamicObject payBill) {
        return payBill != null && payBill.containsProperty("businesstype")
                && ENTRUST_BUSINESS_TYPE.equals(payBill.getString("businesstype"));
    }
}

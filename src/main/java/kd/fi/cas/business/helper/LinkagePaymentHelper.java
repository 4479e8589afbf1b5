package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.entity.inneracct.LinkPayRelationMatch;

/**
 * Linkage payment: a payment made from a bank account that is linked, through an enabled linked
 * payment relation ("am_linkpayrelation"), to an inner account at the settlement centre and that
 * account's parent account.
 */
public class LinkagePaymentHelper {

    /** Whether the payment bill's settlement type is a linkage payment settlement type. */
    public static boolean isLinkagePayment(DynamicObject payBill) {
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        return settleType != null && settleType.containsProperty("islinkagepay") && settleType.getBoolean("islinkagepay");
    }

    /**
     * The inner account and parent account the bill's paying bank account is linked to, or null
     * when the bill has no paying account or no enabled relation links it.
     */
    public static LinkPayRelationMatch getInnerAccountInfo(DynamicObject payBill) {
        DynamicObject payerAcct = payBill.getDynamicObject("payeracctbank");
        if (payerAcct == null) {
            return null;
        }
        Object acctId = payerAcct.getPkValue();
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("entryentity.e_account", "=", acctId));
        DynamicObject[] relations = BusinessDataServiceHelper.load("am_linkpayrelation",
                "entryentity,entryentity.e_internalacct,entryentity.e_parentacct,entryentity.e_account", filter.toArray());
        for (DynamicObject relation : relations) {
            DynamicObjectCollection rows = relation.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                DynamicObject account = row.getDynamicObject("e_account");
                if (account != null && acctId.equals(account.getPkValue())) {
                    return new LinkPayRelationMatch(row.getDynamicObject("e_internalacct"), row.getDynamicObject("e_parentacct"));
                }
            }
        }
        return null;
    }
}

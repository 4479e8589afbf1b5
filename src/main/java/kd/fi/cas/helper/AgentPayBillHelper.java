package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.PaymentChannelEnum;

/**
 * Agent payment bills (cas_agentpaybill): amounts of bills flagged isencryption are kept in
 * e_encryptamount as the Base64 form of the plain decimal text, and only bills paid through the
 * bank-enterprise channel can be committed to the bank.
 */
public class AgentPayBillHelper {

    /** The amount held in an encrypted amount field; null when the field is empty or unreadable. */
    public static BigDecimal decodeAmount(String encryptedAmount) {
        if (encryptedAmount == null || encryptedAmount.trim().isEmpty()) {
            return null;
        }
        try {
            String text = new String(Base64.getDecoder().decode(encryptedAmount.trim()), StandardCharsets.UTF_8);
            return new BigDecimal(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Whether any of the bills is not paid through the bank-enterprise channel; if so the view
     * tells which bills, so they are not committed to the bank.
     */
    public static boolean isNonBeiChannel(Object[] billIds, IFormView view) {
        List<String> billNos = new ArrayList<>();
        for (DynamicObject bill : QueryServiceHelper.query("cas_agentpaybill", "billno,paymentchannel",
                new QFilter[]{new QFilter("id", "in", billIds)}, "billno")) {
            if (!PaymentChannelEnum.BEI.getValue().equals(bill.getString("paymentchannel"))) {
                billNos.add(bill.getString("billno"));
            }
        }
        if (billNos.isEmpty()) {
            return false;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("单据%s的支付渠道不是银企互联，不能提交银企。",
                "AgentPayBillHelper_0", "fi-cas-helper", new Object[0]), String.join(",", billNos)));
        return true;
    }
}

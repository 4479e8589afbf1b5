package kd.fi.cas.formplugin.recsupdivide;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * The divide form of a receipt entry row (cas_orgsdivide): the person picks the organisation the
 * receipt is divided to and the amount it takes (received amount, discount and fee, together at
 * most the row's unlocked amount). The row, kept as the parent of the division, carries the batch
 * with the "src" prefix.
 */
public class OrgsDivideEditPlugin extends RowSplitFormPlugin {

    @Override
    protected HashMap<String, Object> confirm() {
        DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
        if (org == null || org.getPkValue().toString().equals(String.valueOf(row().get("settleorg")))) {
            getView().showTipNotification(ResManager.loadKDString("请选择与分录结算组织不同的清分组织。", "OrgsDivideEditPlugin_0", "fi-cas-formplugin"));
            return null;
        }
        BigDecimal act = amount("actamt");
        BigDecimal discount = amount("discountamt");
        BigDecimal fee = amount("fee");
        if (act.signum() <= 0 || discount.signum() < 0 || fee.signum() < 0
                || act.add(discount).add(fee).compareTo(rowAmount("e_unlockamt")) > 0
                || discount.compareTo(rowAmount("e_discountamt")) > 0 || fee.compareTo(rowAmount("e_fee")) > 0) {
            getView().showTipNotification(ResManager.loadKDString("清分金额须大于0，合计不超过分录的未锁定金额，折扣和手续费不超过分录的折扣、手续费。",
                    "OrgsDivideEditPlugin_1", "fi-cas-formplugin"));
            return null;
        }
        HashMap<String, Object> split = new HashMap<>();
        split.put("settleorg", org.getPkValue());
        split.put("actamt", act);
        split.put("discountamt", discount);
        split.put("fee", fee);
        String batch = batch();
        split.put("uuid", batch.startsWith("src") ? batch : "src" + batch);
        return split;
    }
}

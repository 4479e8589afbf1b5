/*
 * Sets a new split's receivable amount to the row's unlocked amount. On confirm, it checks the
 * entered split against the row and returns the split's values as a map, or shows a tip and
 * returns null when a check fails.
 */
package kd.fi.cas.formplugin.recsupdivide;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * The contract form of a receipt entry row (cas_supplecontract): the person names the contract
 * (or core bill) and the part of the row's unlocked amount that goes under it, with its discount
 * and fee out of the row's. The row keeps the rest.
 */
public class SuppleContractEditPlugin extends RowSplitFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("receivableamt", rowAmount("e_unlockamt"));
    }

    @Override
    protected HashMap<String, Object> confirm() {
        Object contract = getModel().getValue("contractnumber");
        Object coreBillNo = getModel().getValue("corebillno");
        // A contract number or a core bill number is enough. A value of only spaces counts as
        // empty.
        if ((contract == null || contract.toString().trim().isEmpty()) && (coreBillNo == null || coreBillNo.toString().trim().isEmpty())) {
            getView().showTipNotification(ResManager.loadKDString("请录入合同号或核心单据号。", "SuppleContractEditPlugin_0", "fi-cas-formplugin"));
            return null;
        }
        BigDecimal receivable = amount("receivableamt");
        BigDecimal discount = amount("discountamt");
        BigDecimal fee = amount("fee");
        // The actual amount is what is left after discount and fee, e.g. 100 − 5 − 2 = 93.
        BigDecimal act = receivable.subtract(discount).subtract(fee);
        // With an unlocked amount of 100, entering 100 passes and 100.01 fails.
        if (receivable.signum() <= 0 || receivable.compareTo(rowAmount("e_unlockamt")) > 0) {
            getView().showTipNotification(ResManager.loadKDString("收款金额须大于0，且不超过分录的未锁定金额。", "SuppleContractEditPlugin_1", "fi-cas-formplugin"));
            return null;
        }
        // A negative actual amount catches a discount plus fee above the receivable amount, e.g.
        // 100 − 60 − 50 = −10.
        if (discount.signum() < 0 || fee.signum() < 0 || act.signum() < 0
                || discount.compareTo(rowAmount("e_discountamt")) > 0 || fee.compareTo(rowAmount("e_fee")) > 0) {
            getView().showTipNotification(ResManager.loadKDString("折扣和手续费不能超过分录的折扣、手续费及收款金额。", "SuppleContractEditPlugin_2", "fi-cas-formplugin"));
            return null;
        }
        HashMap<String, Object> split = new HashMap<>();
        split.put("contractnumber", contract);
        split.put("corebilltype", getModel().getValue("corebilltype"));
        split.put("corebillno", coreBillNo);
        split.put("corebillentryseq", getModel().getValue("corebillentryseq"));
        split.put("receivableamt", receivable);
        split.put("discountamt", discount);
        split.put("fee", fee);
        split.put("actamt", act);
        // The row keeps its discount less the part moved to the split, e.g. 8 − 5 = 3. The fee on
        // the next line works the same way.
        split.put("e_discountamt", rowAmount("e_discountamt").subtract(discount));
        split.put("e_fee", rowAmount("e_fee").subtract(fee));
        split.put("uuid", batch());
        return split;
    }
}

package kd.fi.cas.arap;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The receivable side of receipt bills in the cash plug-ins: a receipt whose entries are already
 * settled against receivables (unsettled amount below the receivable amount) needs the user's
 * consent before its receipt is cancelled, and its settlement records ("ar_settlerecord") can be
 * viewed from the bill.
 */
public class ArApCasPluginHelper {

    /** Entity of the receivable settlement records. */
    public static final String SETTLE_RECORD = "ar_settlerecord";

    /**
     * Whether cancelling the receipt must wait: when the bill is settled against receivables the
     * user is asked (callback "CONFIRM_CANCELPAY_SETTLE_CALLBACK" to the plug-in) and true is
     * returned; otherwise false and the caller cancels at once.
     */
    public static boolean cancelCheckSettleForRec(AbstractFormPlugin plugin, IFormView view, DynamicObject recBill) {
        if (recBill == null || !isSettled(recBill.getPkValue())) {
            return false;
        }
        String msg = String.format(ResManager.loadKDString("“%s”单据已与应收单据结算，取消收款将同时反结算，是否继续？",
                "ArApCasPluginHelper_0", "fi-cas-business"), recBill.getString("billno"));
        view.showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", plugin));
        return true;
    }

    /** Opens the receivable settlement records of the receipt bill, or tells that there are none. */
    public static void viewArSettleRec(Long recBillId, IFormView view) {
        if (recBillId == null || !isSettled(recBillId)) {
            view.showTipNotification(ResManager.loadKDString("当前收款单没有结算记录。", "ArApCasPluginHelper_1", "fi-cas-business"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(SETTLE_RECORD);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("settleentry.billid", "=", recBillId));
        view.showForm(parameter);
    }

    /** Whether some entry of the receipt bill is settled in part or in full. */
    private static boolean isSettled(Object recBillId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill",
                "id,entry,entry.e_receivableamt,entry.e_unsettledamt");
        if (bill == null) {
            return false;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            BigDecimal receivable = row.getBigDecimal("e_receivableamt");
            BigDecimal unsettled = row.getBigDecimal("e_unsettledamt");
            if (receivable != null && unsettled != null && unsettled.abs().compareTo(receivable.abs()) < 0) {
                return true;
            }
        }
        return false;
    }
}

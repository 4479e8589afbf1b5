package kd.fi.cas.helper;

import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Helpers of the payment application and transfer application bills.
 */
public class PayApplyHelper {

    /**
     * Shows the electronic receipts of the transaction details behind the payment bills in a new
     * tab; when the operation failed nothing is shown, and with no detail a tip says so.
     */
    public static void payApplyReceipt(Set<Long> detailIds, OperationResult operationResult, IFormView view, Object[] payBillIds) {
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        if (detailIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("暂无关联的电子回单。",
                    "ClaimNoticeReceiptEditPlugin_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_multitag");
        para.getCustomParams().put("checkRightAppId", "cas".equals(view.getFormShowParameter().getAppId()) ? "cbei" : "bei");
        para.setCustomParam("detailIds", JSON.toJSONString(detailIds));
        para.setCustomParam("payBillIds", JSON.toJSONString(payBillIds));
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(para);
    }
}

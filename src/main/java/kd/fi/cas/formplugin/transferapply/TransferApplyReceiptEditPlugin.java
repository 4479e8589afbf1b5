/*
 * Bill edit plugin that runs after the receipt or receiptentry operation, gathers downstream
 * payment bill numbers from the transfer application's entry rows, and hands them to
 * LinkReceiptHelper together with the operation result. The receipt operation uses every row that
 * has a number, while receiptentry uses only the focused row. Any other operation key returns
 * without action.
 */
package kd.fi.cas.formplugin.transferapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.fi.cas.formplugin.helper.LinkReceiptHelper;
import kd.fi.cas.util.EmptyUtil;

public class TransferApplyReceiptEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The data comes from the form model in memory, so unsaved edits to the entry rows are
        // included.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        List<String> payBillno = new ArrayList<>();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("cas_transferapply_entry");
        switch (operationKey) {
            case "receipt":
                for (DynamicObject obj : dynamicObjectCollection) {
                    if (EmptyUtil.isNoEmpty(obj.getString("e_paybillno"))) {
                        payBillno.add(obj.getString("e_paybillno"));
                    }
                }
                // When no row carries a payment bill number, the operation fails with a business
                // exception instead of opening an empty link; blank numbers have already been
                // skipped by the check above.
                if (payBillno.size() == 0) {
                    throw new KDBizException(new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                LinkReceiptHelper.linkReceiptByBillNo(this.getView(), operationResult, payBillno);
                break;
            case "receiptentry":
                // The focused row of cas_transferapply_entry decides the single number that is
                // linked.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("cas_transferapply_entry");
                if(EmptyUtil.isEmpty(this.getModel().getValue("e_paybillno",entryCurrentRowIndex))){
                     throw new KDBizException(new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                // The value is cast to String only after the emptiness check, so only a non-empty
                // number reaches the helper.
                String payBillno1 = (String) this.getModel().getValue("e_paybillno",entryCurrentRowIndex);
                payBillno.add(payBillno1);
                LinkReceiptHelper.linkReceiptByBillNo(this.getView(), operationResult, payBillno);
                break;
            default:
                return;
        }
    }

}

/*
 * List plugin for transfer applications whose receipt operation collects payment bill numbers from
 * every entry row of all selected bills and passes them, with the operation result, to
 * LinkReceiptHelper. setFilter only defers to the base class. Any other operation key is ignored.
 */
package kd.fi.cas.formplugin.transferapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.formplugin.helper.LinkReceiptHelper;
import kd.fi.cas.util.EmptyUtil;

public class TransferApplyReceiptListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operationKey) {
            case "receipt":
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // The selected-bill count sets only the starting capacity; each bill may
                // contribute zero or several numbers.
                List<String> payBillno = new ArrayList<>(selectedRows.size());
                // Selected rows carry only keys, so the full bills and their entries are loaded
                // from cas_transferapply.
                DynamicObject[] data = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("cas_transferapply"));
                for (DynamicObject one : data) {
                    DynamicObjectCollection dynamicObjectCollection = one.getDynamicObjectCollection("cas_transferapply_entry");
                    for (DynamicObject obj : dynamicObjectCollection) {
                        if(EmptyUtil.isNoEmpty(obj.getString("e_paybillno"))){
                            // Numbers are appended without de-duplication, so two entries that
                            // share a payment bill pass it twice.
                            payBillno.add(obj.getString("e_paybillno"));
                        }
                    }
                }
                // If no selected bill has an entry with a payment bill number (for example, two
                // bills whose entries are all blank), a business exception stops the operation.
                if(payBillno.size() == 0){
                    throw new KDBizException(new ErrorCode("cas.COMMON", ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0])));
                }
                LinkReceiptHelper.linkReceiptByBillNo(this.getView(), operationResult, payBillno);
                break;
            default:
                break;
        }
    }

}

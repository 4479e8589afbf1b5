/*
 * Turns a list of payment bill numbers into cas_paybill ids, finds the detail ids linked to those
 * bills, and hands both to PayApplyHelper to show the related receipts. If no bill matches, a tip
 * is shown and nothing else runs.
 */
package kd.fi.cas.formplugin.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.util.EmptyUtil;

public class LinkReceiptHelper {

    public static void linkReceiptByBillNo(IFormView view,OperationResult operationResult ,  List<String> payBillNoList){
        QFilter qfilter = new QFilter("billno","in",payBillNoList);
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill","id",new QFilter[]{qfilter});
        if(EmptyUtil.isEmpty(payBills)){
            //暂无关联的电子回单
            view.showTipNotification(ResManager.loadKDString("暂无关联的电子回单。",
                    "ClaimNoticeReceiptEditPlugin_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // The same ids are taken twice, in query order: as an Object array for payApplyReceipt and
        // as a List<Long> for the detail lookups.
        Object[] payBillIds = payBills.stream().map(o-> o.getLong("id")).toArray();
        List<Long> pkList = (List)payBills.stream().map(o-> o.getLong("id")).collect(Collectors.toList());
        Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList,"cas_paybill");
        List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
        // The LinkedHashSet drops duplicate detail ids but keeps the order of sortDetailIds.
        PayApplyHelper.payApplyReceipt(new LinkedHashSet(sortDetailIds), operationResult, view, payBillIds);
    }
}

/*
 * Adds list-page behaviour for cas_exchangebill bills shown in the billlistap list control. Before
 * matchdetail it checks that the selected rows share an organization; afterwards it starts manual
 * matching, which confirmCallBack finishes when CONFIRM_MANUALMATCH is answered Yes. The
 * cancel-exchange toolbar item first counts the selected bills that already have vouchers and asks
 * for confirmation before invoking cancelexchange. After a successful receipt operation it gathers
 * linked detail ids and receipt ids and opens them in a cas_multitag tab. Several state-changing
 * operations refresh the list.
 */
package kd.fi.cas.formplugin.exchangebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.util.EmptyUtil;

public class ExchangeBillList extends AbstractCasBillListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // In track mode the org, bill status and business date common filters lose their default
        // values, so those defaults do not narrow the list.
        if(isTrack()){
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.number".equals(filterColumn.getFieldName()) || "billstatus".equals(filterColumn.getFieldName())
                        || "bizdate".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        BillList list = (BillList)getView().getControl("billlistap");
        if("matchdetail".equals(key)){
            // This runs before the operation executes. The helper is given args, which is how a
            // pre-operation check can stop matchdetail for the rows read from billlistap.
            ManualMatchHelper.verifySameOrg(list.getSelectedRows(),"cas_exchangebill",getView(),args);
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String key = op.getOperateKey();
        // These keys change bill state, so the list is refreshed after them whatever the result,
        // including a failure.
        if (Arrays.asList(new String[]{"exchange", "cancelexchange", "marknoneedmatch", "cancelmark","cancelmatch"}).contains(key)) {
            getView().invokeOperation("refresh");
        } else if (operationResult != null && operationResult.isSuccess() && "receipt".equals(key)) {
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Primary keys are collected in selection order. With nothing selected the list stays
            // empty and is still passed to the helpers below.
            List<Long> pkList = new ArrayList(selectedRows.size());
            if (!selectedRows.isEmpty()) {
                Iterator rowIterator = selectedRows.iterator();

                while (rowIterator.hasNext()) {
                    ListSelectedRow row = (ListSelectedRow) rowIterator.next();
                    pkList.add((Long) row.getPrimaryKeyValue());
                }
            }

            // The bill-to-detail map from the first call and pkList together produce one flat list
            // of detail ids. Receipt ids are fetched separately for the same bills.
            Map<Long, List<Long>> bizBillToDetails = HandLinkBillHelper.showBotpRtansDetails(pkList, "cas_exchangebill");
            List<Long> sortDetailIds = HandLinkBillHelper.sortDetailIdsByBizBillIds(pkList, bizBillToDetails);
            List<Object> receiptIds = HandLinkBillHelper.getReceiptIdsByInvokeBeiService("cas_exchangebill", pkList);
            // The tab opens only if at least one detail id or one receipt id was found; otherwise
            // nothing is shown.
            if (!sortDetailIds.isEmpty() || EmptyUtil.isNoEmpty(receiptIds)) {
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_multitag");
                // Rights are checked against cbei when this list was opened under the cas app, and
                // against bei otherwise.
                String appId = "cas".equals(this.getView().getFormShowParameter().getAppId()) ? "cbei" : "bei";
                para.getCustomParams().put("checkRightAppId", appId);
                // Each id list is sent as a JSON string only when it is non-empty, so the form may
                // receive just one of the two parameters.
                if (!EmptyUtil.isEmpty(receiptIds)) {
                    para.setCustomParam("sortreceiptids", JSON.toJSONString(receiptIds));
                }

                if (sortDetailIds.size() > 0) {
                    para.setCustomParam("detailIds", JSON.toJSONString(sortDetailIds));
                }

                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(para);
            }
        }else if("matchdetail".equals(key)){
            BillList list = (BillList)getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // This field list must match the one passed in confirmCallBack, since both steps of
            // the same match use it.
            ManualMatchHelper.bizBillMatchDetail(getView(),afterDoOperationEventArgs,selectedRows,this,list.getEntityId(),"org,buyingaccount,sellingaccount,buyingcurrency,sellingcurrency");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The toolbar key is compared case-insensitively.
        if("tblcancelexchange".equalsIgnoreCase(itemKey)){
            cancelExc();
        }
    }

    /**
     * @Description 取消兑换
     * @return void
     **/
    private void cancelExc(){
        // Cancelling is split into a query step and an operation step, so the voucher warning can
        // be shown before anything changes.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With an empty selection a tip is shown and no query or operation runs.
        if(selectedRows.size() <= 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","ExchangeBillList_0","fi-cas-formplugin",new Object[0]));
            return;
        }

        List<Long> paymentBillPks = new LinkedList();
        Iterator rowIterator = selectedRows.iterator();

        while(rowIterator.hasNext()) {
            ListSelectedRow selectedRow = (ListSelectedRow)rowIterator.next();
            paymentBillPks.add((Long)selectedRow.getPrimaryKeyValue());
        }

        StringBuilder sb = new StringBuilder();
        int flag = 0;
        QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
        // Only the selected bills are read, and only the three columns the loop needs.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_exchangebill", "id,billno,isvoucher", new QFilter[]{payPidFilter}, (String)null);
        // The DataSet is closed on every path. If the loop threw, a failure from close is attached
        // to the original exception as suppressed, so it does not replace it.
        Throwable e = null;
        try {
            while(ds.hasNext()) {
                Row row = (Row)ds.next();
                Boolean isvoucher = row.getBoolean("isvoucher");
                if (isvoucher) {
                    // flag counts the bills that already have a voucher, and sb gets one line per
                    // such bill, each ending in a line break.
                    ++flag;
                    String billno = row.getString("billno");
                    sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n","ExchangeBillList_2", "fi-cas-formplugin", new Object[0]),billno));
                }
            }
        } catch (Throwable ex) {
            e = ex;
            throw ex;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeEx) {
                        e.addSuppressed(closeEx);
                    }
                } else {
                    ds.close();
                }

            }

        }

        // Worked example: one vouchered bill puts its single line into the question; three give a
        // title with the count 3 and sb as the detail text; zero skip the dialog and run
        // cancelexchange at once.
        if (flag == 1) {
            // The substring drops the final character of sb, the trailing \n of the appended line
            // break.
            this.getView().showConfirm(String.format(ResManager.loadKDString("%s，是否继续取消兑换？","ExchangeBillList_3", "fi-cas-formplugin", new Object[0]),sb.substring(0, sb.length() - 1)),MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
        } else if (flag > 0) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消兑换？","ExchangeBillList_4", "fi-cas-formplugin", new Object[0]),flag),sb.toString(),MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
        } else {
            this.getView().invokeOperation("cancelexchange");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // cancelexchange runs only on Yes. Any other answer leaves the bills unchanged.
        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            getView().invokeOperation("cancelexchange");
        }
        if("CONFIRM_MANUALMATCH".equals(id) && MessageBoxResult.Yes.equals(res)){
            // This is the second step of manual matching, and it uses the same field list as
            // afterDoOperation.
            ManualMatchHelper.confirmBizBillMatchDetail(getView(),"org,buyingaccount,sellingaccount,buyingcurrency,sellingcurrency");
        }

    }

    public boolean isTrack(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        // A missing or empty isTrack parameter means false; otherwise the stored value is cast to
        // boolean.
        return EmptyUtil.isEmpty(isTrack)?false:(boolean)isTrack;
    }
}

/*
 * Adds template import to the pay bill list. The paytemplate toolbar item opens a modal picker of
 * cas_interpayplan records, and the record chosen there is applied through this view's paytemplate
 * operation. Opening and applying are linked by the KEY_PAYTEMPLATE close callback.
 */
package kd.fi.cas.formplugin.pay;

import java.util.EventObject;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.errorcode.PayErrorCode;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 付款单-模板导入
 */
public class PayTempatePlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册监听
        this.addItemClickListeners("paytemplate");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("paytemplate".equals(itemKey)) {
            // 显示付款计划单
            showInterPayPlan();
        }
    }

    /**
     *  显示付款计划单
     */
    private void showInterPayPlan() {

        //校验数据是否为空
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // At least one pay bill row must be selected; otherwise an error message is shown and the
        // picker does not open.
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(new PayErrorCode().INTER_PAY_NOROW().getMessage());
            return;
        }

        ListShowParameter parameter = ShowFormHelper.createShowListForm("cas_interpayplan", false, 2);
        // The view's app id, or cas when it is empty, is resolved through AppMetadataCache. The
        // result scopes the lookup of organisations the current user is authorised for.
        parameter.getOpenStyle().setShowType(ShowType.Modal);        String appId = this.getView().getFormShowParameter().getAppId();
        // 处理空指针问题
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_paybill",
                "4715a0df000000ac");
        // The picker lists only enabled records whose org is among those authorised organisations.
        QFilter qFilter = new QFilter("org","in",orgList);
        qFilter.and(new QFilter("enable", "=", "1"));
        parameter.getListFilterParameter().getQFilters().add(qFilter);
        parameter.setCloseCallBack(new CloseCallBack(this, "KEY_PAYTEMPLATE"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (StringUtils.equals(closedCallBackEvent.getActionId(), "KEY_PAYTEMPLATE")) {
            // A null or empty return ends the callback without running the operation.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // 获取选择模板信息
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();

            if (returnData.size() == 0) {
                return;
            }

            // 执行模板导入
            OperateOption option = OperateOption.create();
            // Only the first returned row is used, passed in string form as tempid. The success
            // tip appears only when the operation succeeds.
            option.setVariableValue("tempid",String.valueOf(returnData.get(0).getPrimaryKeyValue()));
            OperationResult operationResult = this.getView().invokeOperation("paytemplate",option);
            if (operationResult.isSuccess()) {
                String msg = ResManager.loadKDString("操作成功。", "AgentPayBillList_9", "fi-cas-formplugin", new Object[0]);
                this.getView().showSuccessNotification(msg);
            }
        }
    }


}

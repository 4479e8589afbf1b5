/*
 * List plugin for transfer applications that switches to a restricted mode when the list is opened
 * from the control center. The isUnTreated field caches that check: initialize,
 * filterContainerInit and afterBindData each recompute it, while setFilter only reads it, so
 * setFilter depends on one of those handlers having run first. In that mode rows are not merged,
 * the applying-org default filter is cleared, toolbar buttons are hidden, and the query is
 * narrowed by parameters passed when the view was opened. Pushing to payment is blocked unless
 * every selected bill is audited and not flagged invalid.
 */
package kd.fi.cas.formplugin.transferapply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.CasPluginHelper;

/**
 *转账申请单 列表插件 包含单据操作基本处理
 */
public class TransferApplyList extends AbstractCasBillListPlugin {
    /**
     * Holds the result of CasPluginHelper.isFromControlCenter and stays false until a handler
     * computes it.
     */
    private boolean isUnTreated = false;
    /**
     * These toolbar keys are hidden together in afterBindData, but only in control-center mode.
     */
    private static final String[] hideBtnsField = new String[]{"tblnew", "tbldel", "tblsubmit", "tblprint", "tblcheck"};

    private static Log logger = LogFactory.getLog(TransferApplyList.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        isUnTreated = CasPluginHelper.isFromControlCenter(this.getView());
        if(isUnTreated){
            List<FilterColumn> filters = args.getCommonFilterColumns();
            for (FilterColumn filterColumn : filters) {
                if("applyorg.name".equals(filterColumn.getFieldName())){
                    // Blanking the default stops the common filter from pre-restricting the
                    // applying org, since setFilter adds its own org restriction from authOrgIds.
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 下推付款时，存在未审核或已作废的单据则进行提示并阻止事件
        if (Objects.equals(operateKey, "push")) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            // Bills are reloaded by primary key, so the status and invalid flag that are checked
            // come from stored data rather than from the list row.
            DynamicObject[] bills = BusinessDataServiceHelper.load(listSelectedData.getPrimaryKeyValues(), MetadataServiceHelper.getDataEntityType("cas_transferapply"));
            List<String> billStatusList = new ArrayList<>();
            List<Boolean> invalidFlagList = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (!Objects.equals(bill.getString("billstatus"), BillStatusEnum.AUDIT.getValue())) {
                    billStatusList.add(bill.getString("billstatus"));
                }
                if (bill.getBoolean("invalidflag")) {
                    invalidFlagList.add(bill.getBoolean("invalidflag"));
                }
            }
            // The lists only record offending bills, so a single bill that is not audited or is
            // flagged invalid cancels the whole push; for example, three audited bills plus one
            // bill in any other status are all rejected.
            if (!billStatusList.isEmpty() || !invalidFlagList.isEmpty()){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("只有已审核，且未标识作废的才能下推付款。", "TransferApplyList_0", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        isUnTreated = CasPluginHelper.isFromControlCenter(this.getView());
        if(isUnTreated){
            FormShowParameter formShowPara = this.getView().getFormShowParameter();
            ListShowParameter showParameter = (ListShowParameter) formShowPara;
            ListUserOption listUserOption = showParameter.getListUserOption();
            // Row merging is switched off only in control-center mode; otherwise the user's list
            // option is left as it is.
            listUserOption.setMergeRow(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        isUnTreated = CasPluginHelper.isFromControlCenter(this.getView());
        logger.info("TransferApplyList.afterBindData():{}", isUnTreated);
        if(isUnTreated){
            this.getView().setVisible(false, hideBtnsField);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if(isUnTreated){
            FormShowParameter formShowPara = this.getView().getFormShowParameter();
            List<QFilter> qFilters = e.getQFilters();
            //进入菜单时的单据状态
            qFilters.add(new QFilter("billstatus", "=",  formShowPara.getCustomParam("billstatus")));
            //进入菜单时的支付状态
            qFilters.add(new QFilter("paidstatus", "=",  formShowPara.getCustomParam("paidstatus")));
            //有权限的申请组织
            qFilters.add(new QFilter("applyorg", "in", formShowPara.getCustomParam("authOrgIds")));
            // Bills flagged invalid are excluded on top of the status, payment status and org
            // constraints taken from the view's custom parameters.
            qFilters.add(new QFilter("invalidflag", "!=",  Boolean.TRUE));

            // Returning here skips the default applydate ordering, so control-center mode sorts by
            // id alone, highest id first.
            e.setOrderBy("id desc");
            return ;
        }
        e.setOrderBy("applydate desc,id desc");
    }
}

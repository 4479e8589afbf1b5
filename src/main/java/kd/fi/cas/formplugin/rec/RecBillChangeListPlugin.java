/*
 * Handles the list toolbar button that starts a receipt-bill information change. itemClick
 * requires exactly one selected row whose id is not held by a distributed transaction and whose
 * bill carries no withheld or self-declared tax. It then reads organization parameter cs113 to
 * pick one of two paths. Each path runs its own validator, which shows a tip and stops on failure,
 * then either asks for confirmation or invokes the recinfochg operation directly. A confirmation
 * answered Yes returns through confirmCallBack, which invokes the same operation, so every
 * successful path ends in recinfochg.
 */
package kd.fi.cas.formplugin.rec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecBillChangeListPlugin extends AbstractCasBillListPlugin {

    /**
     * Resource project passed to ResManager.loadKDString for this plugin's own strings; the lock
     * and tax messages use fi-cas-opplugin instead.
     */
    private static final String SYSTEMTYPE = "fi-cas-formplugin";

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the tblrecchg item is handled here; every other item is left to the superclass call
        // above.
        if ("tblrecchg".equalsIgnoreCase(key)) {
            BillList list = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Multiple selection is rejected before the empty check, so three selected rows get
            // the single-row tip, while zero rows pass this test and trigger the next one.
            if (selectedRows.getPrimaryKeyValues().length > 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行变更", "RecBillBtnListPlugin_0", SYSTEMTYPE, new Object[0]));
                return;
            }
            if (selectedRows.size() < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecBillBtnListPlugin_1", SYSTEMTYPE, new Object[0]));
                return;
            }

            // Only the one selected primary key is checked; any id returned means the bill is
            // still inside a distributed transaction, so the change is refused.
            List<String> ids = new ArrayList<>(1);
            ids.add(String.valueOf(selectedRows.get(0).getPrimaryKeyValue()));
            List<String> lockedIds = TxCheckUtil.getLocked(ids);
            if (lockedIds.size() > 0) {
                getView().showTipNotification(ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin", new Object[0]));
                return;
            }
            // 加载选中的收款单
            DynamicObject recBill = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), EntityMetadataCache.getDataEntityType("cas_recbill"));
            // 含有代扣代缴税金或自主申报税金不支持收款单信息变更
            if (EmptyUtil.isNoEmpty(recBill.getBigDecimal("holdpaytax")) || EmptyUtil.isNoEmpty(recBill.getBigDecimal("selfdeclaredtax"))) {
                getView().showTipNotification(ResManager.loadKDString("含有代扣代缴或自主申报税金的收款单暂不支持收款业务变更。", "CAS-P-173634", "fi-cas-opplugin", new Object[0]));
                return;
            }
            // 按组织参数获取变更方式
            int changeType = SystemParameterHelper.getParameterInteger(recBill.getDynamicObject("org").getLong("id"), "cs113");
            // A parameter value of 1 takes the hot-change path, whose validator accepts only
            // status D and refuses matched or settled bills. Any other value takes the non-hot
            // path, which also accepts status C and lets matched bills through to a
            // restricted-change confirmation.
            if (changeType == 1) {
                if (!infoChgHotVaild(recBill)) {
                    return;
                }
                RecBillHotChange(recBill);
            } else {
                if (!infoChgvaild(recBill)) {
                    return;
                }
                RecBillChange(recBill);
            }
        }
    }

    /**
     * Description 收款单非热变更方式信息变更
     */
    public void RecBillChange(DynamicObject recBill) {
        // Bills whose source is cas_claimcenterbill always get a Yes/No confirmation limiting the
        // change to five fields; the answer arrives in confirmCallBack under the id
        // CONFIRM_RECBILLCHANGE_CALLBACK.
        String sourceBillType = (String) recBill.get("sourcebilltype");
        if ("cas_claimcenterbill".equals(sourceBillType)) {
            getView().showConfirm(ResManager.loadKDString("本单通过收款认领生成，因此仅允许变更摘要、结算方式、结算号、资金用途、备注，如变更以上5个信息请点击是。如需修改其他信息，请前往收款认领处理进行变更。", "RecBillChangeListPlugin_01", SYSTEMTYPE, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_RECBILLCHANGE_CALLBACK", this));
            return;
        }
        // Reached only for other source types; a matched or settled bill gets a similar
        // confirmation, and only an unmatched one goes straight to recinfochg.
        boolean matchBoolean = isMatchBoolean(recBill);
        if (matchBoolean) {
            getView().showConfirm(ResManager.loadKDString("本单已完成匹配或结算，因此仅允许变更摘要、结算方式、结算号、资金用途、备注，如变更以上5个信息请点击是。如需修改其它信息，请先前往应收模块反结算或者前往销售、合同模块取消匹配。", "RecBillChangeListPlugin_02", SYSTEMTYPE, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_RECBILLCHANGE_CALLBACK", this));
            return;
        }
        getView().invokeOperation("recinfochg");
    }

    /**
     * Returns true as soon as any entry row has a nonzero settled amount or e_matchselltag set; an
     * empty entry collection yields false. compareTo is used instead of equals so that a scale
     * difference such as 0.00 against 0 still counts as zero.
     */
    private boolean isMatchBoolean(DynamicObject recBill) {
        DynamicObjectCollection recEntryCol = recBill.getDynamicObjectCollection("entry");
        boolean matchBoolean = false;
        for (DynamicObject recEntry : recEntryCol) {
            BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
            if (amt.compareTo(new BigDecimal("0")) != 0 || recEntry.getBoolean("e_matchselltag")) {
                matchBoolean = true;
                break;
            }
        }
        return matchBoolean;
    }

    /**
     * Description 收款单热变更模式信息变更
     */
    private void RecBillHotChange(DynamicObject recBill) {
        // There is no match check here because infoChgHotVaild has already rejected matched or
        // settled bills before this method runs.
        String sourceBillType = (String) recBill.get("sourcebilltype");
        if ("cas_claimcenterbill".equals(sourceBillType)) {
            getView().showConfirm(ResManager.loadKDString("本单通过收款认领生成，因此仅允许变更摘要、结算方式、结算号、资金用途、备注，如变更以上5个信息请点击是。如需修改其他信息，请前往收款认领处理进行变更。", "RecBillChangeListPlugin_01", SYSTEMTYPE, new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_RECBILLCHANGE_CALLBACK", this));
            return;
        }
        getView().invokeOperation("recinfochg");
    }

    /**
     * Description 变更按钮可用校验
     */
    private boolean infoChgvaild(DynamicObject recBill) {
        // Checks run in order and the first failure shows its tip and returns false: a hotaccount
        // value that is neither empty nor "0", then a FUNDS_DOWN or FUNDS_UP receiving type, then
        // the status and source-type rule.
        String sourcebilltype = recBill.getString("sourcebilltype");
        String billstatus = recBill.getString("billstatus");
        String hotAccount = recBill.getString("hotaccount");
        if (CasHelper.isNotEmpty(hotAccount) && !"0".equals(hotAccount)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s：收款单已发生红冲业务，无法进行业务变更。", "RecBillBtnListPlugin_3", SYSTEMTYPE, new Object[0]), recBill.getString("billno")),6000);
            return false;
        }
        DynamicObject recType = recBill.getDynamicObject("receivingtype");
        // A bill without a receiving type skips this check entirely.
        if (recType != null) {
            String type = recType.getString("biztype");
            if (PayAndRecBizTypeEnum.FUNDS_DOWN.getValue().equals(type) || PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(type)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s：结算中心收款，不允许进行业务变更。", "RecBillBtnListPlugin_4", SYSTEMTYPE, new Object[0]), recBill.getString("billno")),6000);
                return false;
            }
        }
        // Passes only when status is D or C and the source type is one of the four listed or
        // empty; for example, status C with source bei_intelrec passes, while status D with any
        // other source falls through to the tip below.
        if (("D".equals(billstatus) || "C".equals(billstatus)) && ("bei_transdetail".equals(sourcebilltype) ||
                "cas_betransdetail".equals(sourcebilltype) ||
                "bei_intelrec".equals(sourcebilltype) ||
                "cas_claimcenterbill".equals(sourcebilltype) ||
                CasHelper.isEmpty(sourcebilltype))) {
            return true;
        }
        getView().showTipNotification(ResManager.loadKDString("单据状态为“已收款/已审核”，源单类型为“交易明细/认领通知单/空”的收款单可进行变更。", "RecBillBtnListPlugin_2", SYSTEMTYPE, new Object[0]), 10000);
        return false;
    }

    /**
     * Description 变更按钮可用校验
     */
    private boolean infoChgHotVaild(DynamicObject recBill) {
        String sourcebilltype = recBill.getString("sourcebilltype");
        String billstatus = recBill.getString("billstatus");
        // Unlike infoChgvaild, this checks neither hotaccount nor receiving type, and it accepts
        // only status D.
        if ("D".equals(billstatus) && ("bei_transdetail".equals(sourcebilltype) ||
                "cas_betransdetail".equals(sourcebilltype) ||
                "bei_intelrec".equals(sourcebilltype) ||
                "cas_claimcenterbill".equals(sourcebilltype) ||
                CasHelper.isEmpty(sourcebilltype))) {
            // A bill that meets the status and source rule can still fail here, because the hot
            // path allows no restricted change for matched or settled bills.
            if (isMatchBoolean(recBill)) {// 单据已匹配/已结算，不允许变更
                getView().showTipNotification(ResManager.loadKDString("变更失败。收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再发起变更。", "RecBillChangeEditPlugin_01", SYSTEMTYPE, new Object[0]), 10000);
                return false;
            }
            return true;
        }
        getView().showTipNotification(ResManager.loadKDString("所选单据不满足变更条件，只有单据状态为“已收款”且源单类型为“交易明细/收款入账中心/认领通知单/空”的收款单才允许变更。", "RecBillBtnListPlugin_2_1", SYSTEMTYPE, new Object[0]), 10000);
        return false;
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // The superclass handles its own callbacks first; this plugin acts only on its own id, and
        // any answer other than Yes does nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(id, "CONFIRM_RECBILLCHANGE_CALLBACK") && MessageBoxResult.Yes.equals(res))
            getView().invokeOperation("recinfochg");
    }
}

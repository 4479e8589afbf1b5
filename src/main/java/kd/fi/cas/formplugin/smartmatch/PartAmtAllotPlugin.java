package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.dao.ManualMatchCheck;
import kd.fi.cas.enums.ReceredWayEnum;

/**
 * Allots the amounts of bank transaction details across the amounts of business bills for a
 * many-to-many manual match. As the plug-in of the amount-allotment dialog of a routine match whose
 * bills exceed the details, it shows what each chosen bill takes of the chosen details; confirming
 * posts the match as the equal-amount path does and returns the bill list key to the page.
 */
public class PartAmtAllotPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ManualMatchCheck check = allot();
        List<Map<String, Object>> bills = ManualMatchPlugin.bizBillToSameDynObj(check.getBizBills(), check.getBizBillListKey(),
                check.getIdToUnMatchAmtMap(), check.isRecFlag(), check.isEntrySelected());
        for (Map<String, Object> bill : bills) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("billno", bill.get("billno"), row);
            this.getModel().setValue("matchamount", bill.get("matchamount"), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            ManualMatchCheck check = allot();
            boolean autoConfirm = (boolean) this.getView().getParentView().getModel().getValue("matchautoconfirm");
            ManualMatchPlugin.equalAmtMatch(Collections.singletonList(check), ReceredWayEnum.HANDMATCH.getValue(), autoConfirm);
            this.getView().returnDataToParent(check.getBizBillListKey());
        }
        this.getView().close();
    }

    /**
     * The chosen details and bills of the dialog's parameters, read as the page reads them, with
     * the amount allotted to each bill in place of its unmatched amount.
     */
    private ManualMatchCheck allot() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        boolean recFlag = Boolean.TRUE.equals(parameter.getCustomParam("transDetailType"));
        String listKey = parameter.getCustomParam("bizBillKey");
        List<Object> billIds = new ArrayList<>();
        List<Object> entryIds = new ArrayList<>();
        // A bill key is the bill id, or "billId,entryId" for a bill chosen by its entry.
        for (Object key : (Collection<?>) parameter.getCustomParam("bizBillId")) {
            String[] ids = key.toString().split(",");
            billIds.add(Long.valueOf(ids[0]));
            if (ids.length > 1) {
                entryIds.add(Long.valueOf(ids[1]));
            }
        }
        ManualMatchCheck check = new ManualMatchCheck(false);
        check.setBizBillListKey(listKey);
        check.setRecFlag(recFlag);
        check.setEntrySelected(!entryIds.isEmpty());
        check.setTransDetails(QueryServiceHelper.query("bei_transdetail_cas", "id,billno,bizdate,currency,accountbank,bankcheckflag,creditamount,debitamount",
                new QFilter[]{new QFilter("id", "in", parameter.getCustomParam("transDetailId"))}));
        check.setBizBills(ManualMatchPlugin.getBizBillData(listKey, null, billIds.toArray(), entryIds.toArray()));
        Map<String, BigDecimal> unMatchAmtMap = ManualMatchPlugin.getUnMatchBizAmtList(check.getBizBills(), listKey, recFlag,
                ManualMatchPlugin.matchFieldMap.get(listKey).getLeft().get(0), check.isEntrySelected(), check);
        Map<String, BigDecimal> detailAmtMap = new LinkedHashMap<>();
        for (DynamicObject detail : check.getTransDetails()) {
            detailAmtMap.put(detail.getString("id"), detail.getBigDecimal(recFlag ? "creditamount" : "debitamount"));
        }
        // Each "detailId,billKey" share is added to its bill.
        Map<String, BigDecimal> billAllotAmtMap = new HashMap<>(unMatchAmtMap.size());
        for (Map.Entry<String, BigDecimal> share : getRecMatchAmtMap(detailAmtMap, unMatchAmtMap).entrySet()) {
            billAllotAmtMap.merge(share.getKey().substring(share.getKey().indexOf(',') + 1), share.getValue(), BigDecimal::add);
        }
        check.setIdToUnMatchAmtMap(billAllotAmtMap);
        return check;
    }

    /**
     * Spreads each detail amount over the bills in turn, each pair taking what is left of both
     * sides, until the details or the bills are used up.
     *
     * @param detailAmtMap detail id to its amount
     * @param bizBillAmtMap "billid,billentryid" to the bill amount
     * @return "detailId,billid,billentryid" to the allotted amount, zero for every pair that got none
     */
    public static Map<String, BigDecimal> getRecMatchAmtMap(Map<String, BigDecimal> detailAmtMap, Map<String, BigDecimal> bizBillAmtMap) {
        Map<String, BigDecimal> billLeft = new LinkedHashMap<>(bizBillAmtMap);
        Map<String, BigDecimal> allotted = new HashMap<>(detailAmtMap.size() * bizBillAmtMap.size() * 2);
        for (Map.Entry<String, BigDecimal> detail : detailAmtMap.entrySet()) {
            BigDecimal detailLeft = detail.getValue();
            for (Map.Entry<String, BigDecimal> bill : billLeft.entrySet()) {
                BigDecimal amount = detailLeft.min(bill.getValue()).max(BigDecimal.ZERO);
                allotted.put(detail.getKey() + "," + bill.getKey(), amount);
                detailLeft = detailLeft.subtract(amount);
                bill.setValue(bill.getValue().subtract(amount));
            }
        }
        return allotted;
    }
}

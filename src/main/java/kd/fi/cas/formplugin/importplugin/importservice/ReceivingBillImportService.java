/*
 * Import-time helper for receipt bills ("cas_recbill") that fills in and checks values in the
 * shared data map and in entry rows. calcEntryAmt derives each entry's receivable, actual,
 * unlocked and unsettled amounts from one another, based on an org parameter. toLocalAmt rounds
 * local-currency amounts to the base currency precision after the base class fills them.
 * setPayerInfo resolves the payer from its type plus a number or name, and setPayerBankInfo
 * reconciles the bank record with the bank name text. Base data lookups go through importHelper at
 * row index 0.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Both createInstance and the constructor bind the service to the "cas_recbill" entity.
 */
@SdkDeprecated
public class ReceivingBillImportService extends BaseImportService {

    /**
     * Same as calling the constructor; data and option pass unchanged to the base service.
     */
    public static ReceivingBillImportService createInstance(Map<String, Object> data, Map<String, Object> option) {

        ReceivingBillImportService inst = new ReceivingBillImportService(data, option);

        return inst;
    }

    /**
     * Ignores rowIndex and always resolves from index 0, so every entry row gets the same base
     * data value for a key, such as the org used in calcEntryAmt.
     */
    @Override
    protected DynamicObject loadBasedata(String key, int rowIndex) {

        return importHelper.loadBasedata(key, 0);
    }

    public ReceivingBillImportService(Map<String, Object> data, Map<String, Object> option) {
        super("cas_recbill", data, option);
    }


    /**
     * Replaces the F7 lookup cache wholesale by storing the given map reference.
     */
    public void setCachedF7(Map<String, Map<String, DynamicObject>> cachedF7) {
        this.cachedF7 = cachedF7;
    }

    /**
     * Updates the given entry row in place. Only the SalesRec and OtherRec bill types are
     * computed, and other types leave the row unchanged. A missing receiving type still aborts for
     * every type.
     */
    public void calcEntryAmt(JSONObject row, JSONObject receivingtype, String billtype) throws Exception {

        DynamicObject receivingbilltype = importHelper.loadBasedata("receivingtype", 0, "id,name,number,ispartreceivable");
        if (null != receivingbilltype) {
            boolean ispartreceivable = receivingbilltype.getBoolean("ispartreceivable");
            if ("SalesRec".equals(billtype) || "OtherRec".equals(billtype)) {
                // 应收金额 = 实收金额 + 现金折扣 + 财务费用, 实际收款金额 = 应收金额 - 现金折扣 - 财务费用
                DynamicObject org = loadBasedata("org", 0);
                // Parameter cs117 of the row-0 org picks which amount is the input. A value of 2
                // means the actual amount is given and the receivable is derived, and any other
                // value means the reverse.
                int cs = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs117");
                BigDecimal discountamt = row.getBigDecimal("e_discountamt");
                BigDecimal efee = row.getBigDecimal("e_fee");
                // A missing discount or fee counts as zero, so the additions and subtractions
                // below never see null.
                if (discountamt == null) {
                    discountamt = BigDecimal.ZERO;
                }
                if (efee == null) {
                    efee = BigDecimal.ZERO;
                }
                if (cs == 2) {
                    BigDecimal actamt = row.getBigDecimal("e_actamt");
                    if (actamt == null) {
                        actamt = BigDecimal.ZERO;
                    }
                    // Example: actual 100, discount 3 and fee 2 give a receivable of 105. Unlocked
                    // and unsettled both start at the full receivable.
                    BigDecimal receivableamt = actamt.add(discountamt).add(efee);
                    row.put("e_receivableamt", receivableamt);
                    row.put("e_unlockamt", receivableamt);
                    row.put("e_unsettledamt", receivableamt);
                } else {
                    BigDecimal receivableamt = row.getBigDecimal("e_receivableamt");
                    if (receivableamt == null) {
                        receivableamt = BigDecimal.ZERO;
                    }
                    // Example: receivable 105, discount 3 and fee 2 give an actual of 100. The
                    // unlocked and unsettled amounts still equal the receivable.
                    row.put("e_actamt", receivableamt.subtract(discountamt).subtract(efee));
                    row.put("e_unlockamt", receivableamt);
                    row.put("e_unsettledamt", receivableamt);
                }
            }
        } else {
            // Thrown as a checked Exception, so callers must handle it. The message reports that
            // the import was stopped because the receiving type could not be found.
            throw new Exception(ResManager.loadKDString("导入终止。原因：获取收款类型失败，对应编码的收款类型不存在或为空。",
                    "ReceivingBillImportService_0", "fi-cas-formplugin", new Object[0]));
        }
    }

    /**
     * Lets the base class compute the local amount first. It then re-reads that amount from the
     * row when one is given, or else from the header data map, and rounds it.
     */
    @Override
    public void toLocalAmt(String amtKey, String amtLocKey, JSONObject row) {
        super.toLocalAmt(amtKey, amtLocKey, row);
        BigDecimal amt = BigDecimal.ZERO;
        if (row != null) {
            amt = row.getBigDecimal(amtLocKey);
        } else {
            amt = (BigDecimal) data.get(amtLocKey);
        }
        // Null and zero amounts skip rounding and are written back unchanged. A precision of zero
        // or less also leaves the scale untouched.
        if (null != amt && amt.compareTo(BigDecimal.ZERO) != 0) {
            int amtprecision = this.getBaseCurrencyPrecision();
            if (amtprecision > 0) {
                // Example: precision 2 turns 12.345 into 12.35 and 12.3 into 12.30.
                amt = amt.setScale(amtprecision, RoundingMode.HALF_UP);
            }
        }
        if (row != null) {
            row.put(amtLocKey, amt);
        } else {
            data.put(amtLocKey, amt);
        }
    }



    /**
     * Writes the resolved payer id, form id, number and name back into data. The number and name
     * then match the stored record even when only one of them was imported.
     */
    public void setPayerInfo() {
        String payerType = (String) data.get("payertype");
        // Payer type "other" is checked before the empty-type check, so free-text payers skip all
        // lookup and validation.
        if ("other".equals(payerType)) {
            return;
        }
        String name = (String) data.get("payername");
        String payernumber = (String) data.get("payernumber");
        if (CasHelper.isEmpty(payerType)) {
            throw new KDBizException(ResManager.loadKDString("导入失败，付款人类型为空。",
                    "ReceivingBillImportService_6", "fi-cas-formplugin", new Object[0]));
        }
        // With neither a name nor a number there is nothing to look up, and data stays as
        // imported.
        if (CasHelper.isEmpty(name) && CasHelper.isEmpty(payernumber)) {
            return;
        }
        QFilter qFilter = new QFilter("1", "=", 1);
        String tipname = "";
        String payerinfo = "";
        // The number takes priority over the name when both are present. The value is trimmed for
        // the query, but the untrimmed value appears in error messages.
        if (CasHelper.isNotEmpty(payernumber)) {
            tipname = ResManager.loadKDString("付款人编码", "ReceivingBillImportService_7", "fi-cas-formplugin", new Object[0]);
            payerinfo = payernumber;
            qFilter.and(new QFilter("number", "=", payernumber.trim()));
        } else {
            tipname = ResManager.loadKDString("付款人名称", "ReceivingBillImportService_8", "fi-cas-formplugin", new Object[0]);
            payerinfo = name;
            qFilter.and(new QFilter("name", "=", name.trim()));
        }
        // Appended to the "1 = 1" base filter. Only enabled records of the payer type, queried for
        // orgId, are searched.
        qFilter.and(new QFilter("enable", "=", true));
        Map<Object, DynamicObject> payerMap =
                BaseDataServiceHelper.queryBaseDataFromCache(payerType, orgId, qFilter,
                        "id,name,number,status,enable");
        DynamicObject payerDy = null;
        // Exactly one match is required. No match and several matches both abort, with a message
        // naming the type and the value searched.
        if (payerMap == null || payerMap.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入失败，付款人类型“%1$s”和%2$s“%3$s”不匹配。",
                            "ReceivingBillImportService_1", "fi-cas-formplugin", new Object[0]),
                    payerType, tipname, payerinfo));
        } else if (payerMap.size() != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入失败，付款人类型“%1$s”和%2$s“%3$s”匹配到多条数据。",
                            "ReceivingBillImportService_2", "fi-cas-formplugin", new Object[0]),
                    payerType, tipname, payerinfo));
        }
        payerDy = payerMap.values().iterator().next();
        // Suppliers and customers must also be audited and have enable equal to "1". Other payer
        // types only need the enable filter above.
        if ("bd_supplier".equals(payerType) || "bd_customer".equals(payerType)) {
            String status = payerDy.getString("status");
            String enable = payerDy.getString("enable");
            if (!BillStatusEnum.AUDIT.getValue().equals(status) || !"1".equals(enable)) {
                throw new KDBizException(ResManager.loadKDString("客商主数据不满足：数据状态为“已审核”且使用状态为“可用”。",
                        "ReceivingBillImportService_9", "fi-cas-formplugin", new Object[0]));
            }
        }
        data.put("payer", payerDy.getPkValue());
        data.put("payerformid", payerType);
        data.put("payernumber", payerDy.getString("number"));
        data.put("payername", payerDy.getString("name"));
    }

    /**
     * When the payer bank base data is present, a blank bank name text is filled from it and a
     * differing text aborts. Without the base data the text is kept as it is.
     */
    public void setPayerBankInfo() {
        DynamicObject payerBank = importHelper.loadBasedata("f7_payerbank");
        String payerBankName = (String) data.get("payerbankname");
        if (payerBank != null) {
            if (StringUtils.isBlank(payerBankName))
                data.put("payerbankname", payerBank.getString("name"));
            else if (!payerBankName.equals(payerBank.getString("name"))) {
                throw new KDBizException(ResManager.loadKDString("付款银行（基础资料）与付款银行（文本）导入值不一致，不允许导入。",
                        "ReceivingBillImportService_10", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    public void isZeroReceiving(JSONObject receivingtype, String billtype) throws Exception {

        DynamicObject receivingbilltype = importHelper.loadBasedata("receivingtype", 0, "id,name,number,ispartreceivable");
        if (null != receivingbilltype) {
            boolean ispartreceivable = receivingbilltype.getBoolean("ispartreceivable");
            // Because && binds tighter than ||, this runs for SalesRec always and for OtherRec
            // only when part receivable is enabled.
            if ("SalesRec".equals(billtype) || "OtherRec".equals(billtype) && ispartreceivable) {
                // Maps the bill-level received-amount label to the entry-level receivable amount
                // and cash discount labels. A second map holds the header amount under the same
                // label, and both maps go to isZero.
                HashMap<String, String[]> entryAmts = new HashMap<String, String[]>();
                String[] keyname = new String[] { ResManager.loadKDString("应收金额", "ReceivingBillImportService_3", "fi-cas-formplugin", new Object[0]),
                        ResManager.loadKDString("现金折扣", "ReceivingBillImportService_4", "fi-cas-formplugin", new Object[0]) };
                entryAmts.put(ResManager.loadKDString("收款金额", "ReceivingBillImportService_5", "fi-cas-formplugin", new Object[0]), keyname);
                HashMap<String, BigDecimal> billAmts = new HashMap<>();
                // actrecamt is read as a string and parsed. A missing value is passed on as null.
                BigDecimal actpayamt = data.get("actrecamt") == null ? null : new BigDecimal((String) data.get("actrecamt"));
                billAmts.put(ResManager.loadKDString("收款金额", "ReceivingBillImportService_5", "fi-cas-formplugin", new Object[0]), actpayamt);
                isZero(entryAmts, billAmts);
            }
        }
    }
}

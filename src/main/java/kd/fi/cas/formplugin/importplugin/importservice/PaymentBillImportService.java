/*
 * Checks and fills in payment-bill import data for the "cas_paybill" entity. It works on the data
 * map, orgId and importHelper that it inherits. setPayeeInfo resolves the payee from its type plus
 * number or name, and caches the result. setPayeeBankInfo matches the bank text against the loaded
 * bank base data. calcEntryAmt and toLocalAmt derive entry and local amounts. isZeroPayment hands
 * the amount labels to the inherited zero check. Every method rejects a row by throwing
 * KDBizException, and writes its results back into the same map or entry JSON.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款单导入校验服务
 *
 */
public class PaymentBillImportService extends BaseImportService {

    /**
     * Bill type numbers for which the actual amount is derived from payable minus discount, and
     * for which the zero-payment check runs.
     */
    private static final String PUR_PAY = "cas_paybill_pur_BT_S";
    private static final String OTHER_SETTLE_PAY = "cas_paybill_other&settle_BT_S";

    public static PaymentBillImportService createInstance(Map<String, Object> data, Map<String, Object> option) {
        PaymentBillImportService inst = new PaymentBillImportService(data, option);
        return inst;
    }

    public PaymentBillImportService(Map<String, Object> data, Map<String, Object> option) {
        super("cas_paybill", data, option);
    }

    /**
     * Missing amounts count as zero. For example, payable 100 and discount 5 give e_actamt 95, but
     * only for the two bill types above. e_unlockamt and e_unsettledamt are set to the payable
     * amount, 100 here, for every bill type.
     */
    @SdkDeprecated
    public void calcEntryAmt(JSONObject row, String billtypeNum) {
        BigDecimal payableamt = row.getBigDecimal("e_payableamt");
        BigDecimal discountamt = row.getBigDecimal("e_discountamt");
        if (payableamt == null) payableamt = BigDecimal.ZERO;
        if (discountamt == null) discountamt = BigDecimal.ZERO;

        if (PUR_PAY.equals(billtypeNum) || OTHER_SETTLE_PAY.equals(billtypeNum)) {
            row.put("e_actamt", payableamt.subtract(discountamt));
        }
        row.put("e_unlockamt", payableamt);
        row.put("e_unsettledamt", payableamt);
    }

    /**
     * Holds serialized [id, name, number] arrays for resolved payees, so repeated rows with the
     * same payee skip the base-data query.
     */
    private IAppCache iAppCache = TmcAppCache.get("cas", "paybill", "imp");

    /**
     * Payees of type "other" are left as typed. For other types the number, or else the name,
     * identifies the payee, and with neither the method does nothing.
     */
    public void setPayeeInfo() {
        String payeeType = (String) data.get("payeetype");
        if (!"other".equals(payeeType)) {
            String number = (String) data.get("payeenumber");
            String name = (String) data.get("payeename");
            StringBuilder cacheKey = new StringBuilder();
            // The cache key is the payee type, the org, the matched field and the trimmed number
            // or name, joined by dashes. For example, type T, org 1 and number " 001 " give
            // "T-1-no-001".
            cacheKey.append(payeeType).append("-").append(orgId).append("-");

            QFilter nameOrNoFilter = null;
            if (StringUtils.isNotBlank(number)) {
                number = number.trim();
                nameOrNoFilter = new QFilter("number", "=", number);
                cacheKey.append("no-").append(number);
            } else if (StringUtils.isNotBlank(name)) {
                name = name.trim();
                nameOrNoFilter = new QFilter("name", "=", name);
                cacheKey.append("name-").append(name);
            } else {
                return;
            }

            String cache_key = cacheKey.toString();
            String payeeInfoStr = iAppCache.get(cache_key, String.class);
            // On a cache hit the stored id, name and number overwrite the imported values. This
            // normalizes the name and number to what the base data holds.
            if (StringUtils.isNotBlank(payeeInfoStr)) {
                Object[] payeeInfos = SerializationUtils.fromJsonString(payeeInfoStr, Object[].class);
                data.put("payee", payeeInfos[0]);
                data.put("payeename", payeeInfos[1]);
                data.put("payeenumber", payeeInfos[2]);
                data.put("payeeformid", payeeType);
            } else if (EmptyUtil.isNoEmpty(payeeType)) {
                // Only enabled records visible to orgId are searched. Zero or several matches
                // reject the row, so a value is filled in and cached only for exactly one match.
                DynamicObjectCollection payee = BaseDataServiceHelper.queryBaseData(payeeType, orgId, nameOrNoFilter.and(new QFilter("enable", "=", "1")), "id,name,number");
                if (payee != null && payee.isEmpty()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("导入失败，收款人类型“%1$s”和编码/名称“%2$s”不匹配。", "PaymentBillImportService_0", "fi-cas-formplugin"),
                            payeeType, StringUtils.isNotBlank(number) ? number : name));
                }
                if (payee != null && payee.size() > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("导入失败，收款人类型“%1$s”和编码/名称“%2$s”匹配到多条数据。", "PaymentBillImportService_1", "fi-cas-formplugin"),
                            payeeType, StringUtils.isNotBlank(number) ? number : name));
                }
                if (payee != null) {
                    data.put("payee", (payee.get(0)).get("id"));
                    data.put("payeename", (payee.get(0)).getString("name"));
                    data.put("payeenumber", (payee.get(0)).getString("number"));

                    Object[] payeeInfos = new Object[3];
                    payeeInfos[0] = (payee.get(0)).get("id");
                    payeeInfos[1] = (payee.get(0)).getString("name");
                    payeeInfos[2] = (payee.get(0)).getString("number");

                    // The entry is stored with a lifetime argument of 600. The form id is set to
                    // the payee type just as on the cache-hit path.
                    iAppCache.put(cache_key, SerializationUtils.toJsonString(payeeInfos), 600);
                    data.put("payeeformid", payeeType);
                }
            }
        }

    }

    /**
     * When payeebank names a base-data record, that record's name fills an empty payeebankname. A
     * different, non-empty text rejects the row. Without a payeebank value the text is left
     * unchecked.
     */
    public void setPayeeBankInfo() {
        DynamicObject payeeBank = importHelper.loadBasedata("payeebank");
        String payeeBankName = (String) data.get("payeebankname");
        if (payeeBank != null) {
            if (StringUtils.isBlank(payeeBankName)) {
                data.put("payeebankname", payeeBank.getString("name"));
            } else {
                if (!payeeBankName.equals(payeeBank.getString("name"))) {
                    throw new KDBizException(ResManager.loadKDString("收款银行（基础资料）与收款银行（文本）导入值不一致，不允许导入。", "PaymentBillImportService_5", "fi-cas-formplugin"));
                }
            }
        }

    }

    /**
     * Runs only for the two bill types above. It maps the label for the actual paid amount to the
     * entry labels for the payable and discount amounts, plus the head actpayamt parsed from its
     * string form, and hands both maps to isZero.
     */
    public void isZeroPayment(String billtypeNum) throws Exception {
        // 付款金额判断是否为0
        if (PUR_PAY.equals(billtypeNum) || OTHER_SETTLE_PAY.equals(billtypeNum)) {
            // 单据的付款金额
            // 明细上
            HashMap<String, String[]> entryAmts = new HashMap<>();
            String[] keyname = new String[]{ResManager.loadKDString("应付金额", "PaymentBillImportService_2", "fi-cas-formplugin"), ResManager.loadKDString("现金折扣", "PaymentBillImportService_3", "fi-cas-formplugin")};
            entryAmts.put(ResManager.loadKDString("实付金额", "PaymentBillImportService_4", "fi-cas-formplugin"), keyname);
            // 单据上
            HashMap<String, BigDecimal> billAmts = new HashMap<>();
            BigDecimal actpayamt = data.get("actpayamt") == null ? null : new BigDecimal((String) data.get("actpayamt"));
            billAmts.put(ResManager.loadKDString("实付金额", "PaymentBillImportService_4", "fi-cas-formplugin"), actpayamt);
            isZero(entryAmts, billAmts);
        }
    }

    @SdkDeprecated
    @Override
    public void toLocalAmt(String amtKey, String amtLocKey, JSONObject row) {
        super.toLocalAmt(amtKey, amtLocKey, row);
        BigDecimal amt = BigDecimal.ZERO;
        if (row != null) {
            amt = row.getBigDecimal(amtLocKey);
        } else {
            amt = (BigDecimal) data.get(amtLocKey);
        }
        // A null or zero amount is not rounded. It is still written back below, so a null amount
        // stays null.
        if (null == amt || amt.compareTo(BigDecimal.ZERO) == 0) {
        } else {
            JSONObject value = (JSONObject) data.get("basecurrency");
            if (value != null) {
                Map basecurrency = value.toJavaObject(Map.class);
                String number = (String) basecurrency.get("number");
                // The currency is looked up by the number in the basecurrency JSON. A missing
                // currency or a precision of 0 or less leaves the amount's scale as it is.
                DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "amtprecision",
                        new QFilter[]{new QFilter("number", "=", number)});
                if (null != currency) {
                    int amtprecision = currency.getInt("amtprecision");
                    if (amtprecision > 0) {
                        amt = amt.setScale(amtprecision, RoundingMode.HALF_UP);
                    }
                }
            }
        }
        if (row != null) {
            row.put(amtLocKey, amt);
        } else {
            data.put(amtLocKey, amt);
        }
    }

}

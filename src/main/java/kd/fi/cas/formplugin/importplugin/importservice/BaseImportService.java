package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * Checks and completes the data of one imported cash bill (receipt or payment) before it is saved.
 * It works on the bill's raw import map (head values by key, a basedata value as a JSON object
 * with its number or name, the entry rows as a JSON array under the entry key) and the import
 * options. Each check throws a KDBizException whose message rejects the row; checks that complete
 * the data write their results back into the map. Basedata looked up for head fields is kept in
 * cachedF7 (field key to import value to record), which a caller may share between rows.
 */
public class BaseImportService {
    /** Longest text a text field takes. */
    private static final int MAX_TEXT_LENGTH = 255;
    /** The head amount whose local-currency amount ("localamt") the import fills, per bill entity. */
    private static final Map<String, String> HEAD_AMOUNTS = new HashMap<>();

    static {
        HEAD_AMOUNTS.put("cas_recbill", "actrecamt");
        HEAD_AMOUNTS.put("cas_paybill", "actpayamt");
    }

    protected final String entityKey;
    protected final Map<String, Object> data;
    protected final Map<String, Object> option;
    protected final ImportHelper importHelper;
    protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<>();
    /** The id of the bill's organisation; 0 while the row names none. */
    protected long orgId;

    public BaseImportService(String entityKey, Map<String, Object> data, Map<String, Object> option) {
        this.entityKey = entityKey;
        this.data = data;
        this.option = option == null ? new HashMap<>() : option;
        this.importHelper = new ImportHelper(entityKey, data);
        DynamicObject org = data.get("org") == null ? null : loadF7("org");
        orgId = org == null ? 0L : org.getLong("id");
    }

    /** The basedata record of a field's import value in the given entry row (row 0 for a head field). */
    protected DynamicObject loadBasedata(String key, int rowIndex) {
        return importHelper.loadBasedata(key, rowIndex);
    }

    /** The record of a head basedata field's import value, from the cache when it was looked up before. */
    protected DynamicObject loadF7(String key) {
        Map<String, DynamicObject> cache = cachedF7.computeIfAbsent(key, k -> new HashMap<>());
        String value = String.valueOf(data.get(key));
        DynamicObject record = cache.get(value);
        if (record == null) {
            record = loadBasedata(key, 0);
            if (record != null) {
                cache.put(value, record);
            }
        }
        return record;
    }

    private static String msg(String text, String key) {
        return ResManager.loadKDString(text, key, "fi-cas-formplugin");
    }

    private boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** The organisation must be given and exist. */
    public void checkOrg() {
        if (isBlank(data.get("org"))) {
            throw new KDBizException(msg("请填写“组织”。", "BaseImportService_0"));
        }
        orgId = loadF7("org").getLong("id");
    }

    public void checkNull(String key, String title) {
        if (isBlank(data.get(key))) {
            throw new KDBizException(String.format(msg("请填写“%s”。", "BaseImportService_1"), title));
        }
    }

    /**
     * A basedata field must name an existing record; an empty field takes the record with the
     * default number when one is given, else it is refused when required.
     */
    public void checkF7(String key, String title, boolean required, String defaultNumber) {
        if (isBlank(data.get(key)) && defaultNumber != null) {
            JSONObject value = new JSONObject();
            value.put("number", defaultNumber);
            data.put(key, value);
        }
        if (isBlank(data.get(key))) {
            if (required) {
                throw new KDBizException(String.format(msg("请填写“%s”。", "BaseImportService_1"), title));
            }
            return;
        }
        loadF7(key);
    }

    /**
     * A choice field must hold one of the allowed values; an empty field takes the default value
     * when one is given, else it is refused when required.
     */
    public void checkEnum(String key, String title, boolean required, String[] enums, Object defaultValue) {
        if (isBlank(data.get(key)) && defaultValue != null) {
            data.put(key, defaultValue);
        }
        Object value = data.get(key);
        if (isBlank(value)) {
            if (required) {
                throw new KDBizException(String.format(msg("请填写“%s”。", "BaseImportService_1"), title));
            }
            return;
        }
        if (!Arrays.asList(enums).contains(value.toString().trim())) {
            throw new KDBizException(String.format(msg("“%1$s”的值“%2$s”不正确，可填写：%3$s。", "BaseImportService_2"),
                    title, value, String.join("、", enums)));
        }
    }

    /**
     * A given exchange rate must be above zero. Without one, a bill in its base currency gets 1,
     * and any other bill the rate of its exchange-rate table (else the organisation's) from its
     * currency to the base currency on its rate date (else its business date, else today),
     * together with the quotation that rate uses.
     */
    public void checkExchangeRate() {
        Object given = data.get("exchangerate");
        if (!isBlank(given)) {
            BigDecimal rate = new BigDecimal(given.toString().trim());
            if (rate.signum() <= 0) {
                throw new KDBizException(msg("“汇率”必须大于0。", "BaseImportService_3"));
            }
            data.put("exchangerate", rate);
            return;
        }
        DynamicObject currency = isBlank(data.get("currency")) ? null : loadF7("currency");
        DynamicObject baseCurrency = isBlank(data.get("basecurrency")) ? null : loadF7("basecurrency");
        if (currency == null || baseCurrency == null || currency.getLong("id") == baseCurrency.getLong("id")) {
            data.put("exchangerate", BigDecimal.ONE);
            return;
        }
        DynamicObject table = isBlank(data.get("exratetable")) ? SystemStatusCtrolHelper.getExrateTable(orgId) : loadF7("exratetable");
        Object dateValue = isBlank(data.get("exratedate")) ? data.get("bizdate") : data.get("exratedate");
        Date date = isBlank(dateValue) ? new Date() : (Date) ImportHelper.getRealTypeVal(Date.class, dateValue);
        Map<String, Object> rateMap = table == null ? null
                : BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong("id"), table.getLong("id"), date);
        if (rateMap == null || rateMap.get("exchangeRate") == null) {
            throw new KDBizException(String.format(msg("未找到币种“%1$s”到本位币“%2$s”的汇率，请填写“汇率”。", "BaseImportService_4"),
                    currency.getString("name"), baseCurrency.getString("name")));
        }
        data.put("exchangerate", rateMap.get("exchangeRate"));
        data.put("quotation", Boolean.TRUE.equals(rateMap.get("quoteType")) ? "1" : "0");
    }

    /**
     * The bank account must exist and not be closed (and be given when required); an empty bank
     * field takes the account's bank, a given bank must be the account's.
     */
    public void checkBankAndAcctBank(String acctKey, String bankKey, boolean required) {
        if (isBlank(data.get(acctKey))) {
            if (required) {
                throw new KDBizException(msg("请填写“银行账号”。", "BaseImportService_5"));
            }
            return;
        }
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(loadF7(acctKey).getPkValue(), "bd_accountbanks");
        if ("closed".equals(acct.getString("acctstatus"))) {
            throw new KDBizException(String.format(msg("银行账号“%s”已销户，不能导入。", "BaseImportService_6"), acct.getString("bankaccountnumber")));
        }
        DynamicObject bank = acct.getDynamicObject("bank");
        if (bank == null) {
            return;
        }
        if (isBlank(data.get(bankKey))) {
            JSONObject value = new JSONObject();
            value.put("number", bank.getString("number"));
            data.put(bankKey, value);
        } else if (loadF7(bankKey).getLong("id") != bank.getLong("id")) {
            throw new KDBizException(String.format(msg("导入的开户银行与银行账号“%s”的开户银行不一致。", "BaseImportService_7"), acct.getString("bankaccountnumber")));
        }
    }

    /**
     * Every basedata value of the entry rows must name an existing record; then the head amount
     * and each row's actual amount ("e_actamt") get their local-currency amounts.
     */
    public void queryCheck() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        for (EntryProp entry : type.getEntries()) {
            JSONArray rows = (JSONArray) data.get(entry.getName());
            if (rows == null) {
                continue;
            }
            DynamicObjectType rowType = entry.getDynamicCollectionItemPropertyType();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                for (String key : row.keySet()) {
                    if (rowType.getProperty(key) instanceof BasedataProp && !isBlank(row.get(key))) {
                        loadBasedata(key, i);
                    }
                }
                if (!isBlank(row.get("e_actamt"))) {
                    toLocalAmt("e_actamt", "e_localamt", row);
                }
            }
        }
        String amtKey = HEAD_AMOUNTS.get(entityKey);
        if (amtKey != null && !isBlank(data.get(amtKey))) {
            toLocalAmt(amtKey, "localamt", null);
        }
    }

    /**
     * Writes the local-currency amount of an amount of the entry row (of the head when row is
     * null): the amount times the exchange rate, or divided by it under indirect quotation ("1").
     * A missing amount leaves the local amount as it is.
     */
    public void toLocalAmt(String amtKey, String amtLocKey, JSONObject row) {
        Object amt = row != null ? row.get(amtKey) : data.get(amtKey);
        if (isBlank(amt)) {
            return;
        }
        BigDecimal amount = new BigDecimal(amt.toString().trim());
        Object rateValue = data.get("exchangerate");
        BigDecimal rate = isBlank(rateValue) ? BigDecimal.ONE : new BigDecimal(rateValue.toString().trim());
        BigDecimal local = "1".equals(String.valueOf(data.get("quotation")))
                ? amount.divide(rate, 10, RoundingMode.HALF_UP) : amount.multiply(rate);
        if (row != null) {
            row.put(amtLocKey, local);
        } else {
            data.put(amtLocKey, local);
        }
    }

    /** The amount precision of the bill's base currency (else the organisation's); 0 when unknown. */
    protected int getBaseCurrencyPrecision() {
        DynamicObject baseCurrency = isBlank(data.get("basecurrency")) ? null : loadF7("basecurrency");
        if (baseCurrency != null) {
            baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(baseCurrency.getPkValue(), "bd_currency");
        } else if (orgId != 0L) {
            baseCurrency = OrgHelper.getBaseCurrency(orgId);
        }
        return baseCurrency == null ? 0 : baseCurrency.getInt("amtprecision");
    }

    /** No text value of the head or of an entry row may be longer than the field takes. */
    public void checkTextLength() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        checkTextLength(type, data);
        for (EntryProp entry : type.getEntries()) {
            JSONArray rows = (JSONArray) data.get(entry.getName());
            for (int i = 0; rows != null && i < rows.size(); i++) {
                checkTextLength(entry.getDynamicCollectionItemPropertyType(), rows.getJSONObject(i));
            }
        }
    }

    private static void checkTextLength(DynamicObjectType type, Map<String, Object> values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property != null && "text".equals(property.getType()) && value.getValue() instanceof String
                    && ((String) value.getValue()).length() > MAX_TEXT_LENGTH) {
                throw new KDBizException(String.format(msg("“%1$s”的长度不能超过%2$d个字符。", "BaseImportService_8"),
                        property.getDisplayName().getLocaleValue(), MAX_TEXT_LENGTH));
            }
        }
    }

    /**
     * A row whose bill number names a saved bill updates that bill, which must still be in the
     * saved status; in "new" import mode ("importtype") the number must not exist yet.
     */
    public void checkBillStatusByKeyFields() {
        Object billno = data.get("billno");
        if (isBlank(billno)) {
            return;
        }
        DynamicObject exist = QueryServiceHelper.queryOne(entityKey, "id,billstatus", new QFilter[]{new QFilter("billno", "=", billno.toString().trim())});
        if (exist == null) {
            return;
        }
        if ("new".equals(option.get("importtype"))) {
            throw new KDBizException(String.format(msg("单据编号“%s”已存在。", "BaseImportService_9"), billno));
        }
        if (!BillStatusEnum.SAVE.getValue().equals(exist.getString("billstatus"))) {
            throw new KDBizException(String.format(msg("单据编号“%s”的单据不是暂存状态，不能导入更新。", "BaseImportService_10"), billno));
        }
    }

    /**
     * A bill amount imported as zero is refused, naming the entry amounts it comes from
     * (entryAmts: bill amount title to the titles of its entry amounts).
     */
    protected void isZero(HashMap<String, String[]> entryAmts, HashMap<String, BigDecimal> billAmts) throws Exception {
        for (Map.Entry<String, BigDecimal> billAmt : billAmts.entrySet()) {
            if (billAmt.getValue() != null && billAmt.getValue().signum() == 0) {
                String[] entryTitles = entryAmts.get(billAmt.getKey());
                throw new KDBizException(String.format(msg("“%1$s”不能为0，请检查分录的“%2$s”。", "BaseImportService_11"),
                        billAmt.getKey(), entryTitles == null ? "" : String.join("”、“", entryTitles)));
            }
        }
    }
}

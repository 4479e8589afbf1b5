package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * Base data the cash bills refer to: settlement types (bd_settlementtype, whose settlementtype
 * names their kind), exchange rates of a rate table, and the pictures shown for a payer or payee.
 */
public class BaseDataHelper {

    /** Kinds of settlement in which no bank transaction has to be matched: cash and drafts. */
    private static final List<String> NO_MATCH_KINDS = Arrays.asList(SettleMentTypeEnum.MONEY.getValue(),
            SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(),
            SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue());

    public static boolean isSettleTypeCash(DynamicObject settleType) {
        return SettleMentTypeEnum.MONEY.getValue().equals(kind(settleType));
    }

    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        return SettleMentTypeEnum.VIRTUAL.getValue().equals(kind(settleType));
    }

    /** Whether the settlement needs no matching with a bank transaction (cash or a draft). */
    public static boolean isSettleTypeMatch(DynamicObject settleType) {
        String kind = kind(settleType);
        return kind != null && NO_MATCH_KINDS.contains(kind);
    }

    /** The enabled settlement type marked as default; null when none is. */
    public static DynamicObject getDefaultSettleType() {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_settlementtype", new QFilter[]{
                new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)}, "id", 1);
        return ids.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(ids.get(0), "bd_settlementtype");
    }

    /**
     * The rate that turns an amount in the source currency into the target currency on the date,
     * from the rate table (an indirect quotation is inverted); 1 for the same currency, null when
     * the table has no rate in force.
     */
    public static BigDecimal getExchangeRateByTable(long srcCurrencyId, long targetCurrencyId, Long orgId, Date date, long exRateTableId) {
        Map<String, Object> rate = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, targetCurrencyId, exRateTableId, date);
        BigDecimal value = (BigDecimal) rate.get("exchangeRate");
        if (value == null || value.signum() == 0) {
            return null;
        }
        if (Boolean.TRUE.equals(rate.get("quoteType"))) {
            return BigDecimal.ONE.divide(value, 10, RoundingMode.HALF_UP);
        }
        return value;
    }

    /** The picture of a payer or payee record: a user's own picture; null for other kinds or none. */
    public static String getPictureUrl(long id, String entityType) {
        if (id == 0L || !"bos_user".equals(entityType)) {
            return null;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "picturefield", new QFilter[]{new QFilter("id", "=", id)});
        String url = user == null ? null : user.getString("picturefield");
        return url == null || url.trim().isEmpty() ? null : url;
    }

    /** The kind of settlement (settlementtype) of the settlement type; null for none. */
    static String kind(DynamicObject settleType) {
        if (settleType == null) {
            return null;
        }
        if (settleType.containsProperty("settlementtype")) {
            return settleType.getString("settlementtype");
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_settlementtype", "settlementtype",
                new QFilter[]{new QFilter("id", "=", settleType.getPkValue())});
        return row == null ? null : row.getString("settlementtype");
    }
}

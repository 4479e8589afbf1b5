package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.DateUtils;

/**
 * Finds the paid bills a returned payment (a refund credited to a bank account, read from a bank
 * transaction detail) may belong to: payment bills and agent payment entries paid from that
 * account, in its currency, within a number of days before the refund.
 */
public class RefundHelper {
    /** Days before the refund searched when the application parameter does not say. */
    private static final int DEFAULT_QUERY_DAYS = 30;

    /**
     * The paid payment bills of the detail's company, paid from its account within queryDays
     * before it. A payment that went out in another currency (isDiffer) is matched on that
     * currency and amount (dpcurrency, dpamt), any other on the bill currency and actual paid
     * amount. The amount equals the refund, or when the refund includes the bank fee (isHaveFee)
     * is at most the refund.
     */
    public static QFilter buildPayBillFilterByTransBill(DynamicObject transDetail, boolean isDiffer, String queryDays, boolean isHaveFee) {
        QFilter filter = paidFrom(transDetail, queryDays);
        String currencyField = isDiffer ? "dpcurrency" : "currency";
        String amountField = isDiffer ? "dpamt" : "actpayamt";
        filter.and(new QFilter(currencyField, "=", transDetail.getLong("currency.id")));
        if (isDiffer) {
            filter.and(new QFilter("dpamt", "!=", BigDecimal.ZERO));
        } else {
            filter.and(new QFilter("dpamt", "=", BigDecimal.ZERO).or(new QFilter("dpamt", "is null", null)));
        }
        BigDecimal amount = refundAmount(transDetail);
        if (isHaveFee) {
            filter.and(new QFilter(amountField, "<=", amount)).and(new QFilter(amountField, ">", BigDecimal.ZERO));
        } else {
            filter.and(new QFilter(amountField, "=", amount));
        }
        return filter;
    }

    /**
     * The paid agent payment bills of the detail's company, paid from its account in its currency
     * within the default days before it, on their entries paid out and not yet refunded.
     */
    public static QFilter buildAgentBillFilterByTransBill(DynamicObject transDetail) {
        QFilter filter = paidFrom(transDetail, null);
        filter.and(new QFilter("currency", "=", transDetail.getLong("currency.id")));
        filter.and(new QFilter("entry.e_issuccess", "=", Boolean.TRUE));
        filter.and(new QFilter("entry.e_isrefund", "=", Boolean.FALSE));
        return filter;
    }

    /**
     * The agent payment entry rows whose amount still refundable (the remaining refundable amount
     * once part was refunded, otherwise the entry amount) equals the refund.
     */
    public static List<DynamicObject> filterAgentAmtByTransDetail(List<DynamicObject> agentBills, DynamicObject transDetail) {
        BigDecimal amount = refundAmount(transDetail);
        List<DynamicObject> rows = new ArrayList<>(agentBills.size());
        for (DynamicObject row : agentBills) {
            BigDecimal remain = row.getBigDecimal("entry.e_remainrefundamt");
            BigDecimal refundable = remain != null && remain.signum() != 0 ? remain : row.getBigDecimal("entry.e_amount");
            if (refundable != null && refundable.compareTo(amount) == 0) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Paid bills of the detail's company from its account, dated from queryDays before the detail to its day. */
    private static QFilter paidFrom(DynamicObject transDetail, String queryDays) {
        Date bizDate = transDetail.getDate("bizdate");
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue());
        filter.and(new QFilter("org", "=", transDetail.getLong("company.id")));
        filter.and(new QFilter("payeracctbank", "=", transDetail.getLong("accountbank.id")));
        if (bizDate != null) {
            filter.and(new QFilter("bizdate", ">=", DateUtils.getNextDay(DateUtils.truncateDate(bizDate), -days(queryDays))));
            filter.and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(bizDate, false)));
        }
        return filter;
    }

    private static int days(String queryDays) {
        try {
            return queryDays == null || queryDays.trim().isEmpty() ? DEFAULT_QUERY_DAYS : Math.max(Integer.parseInt(queryDays.trim()), 0);
        } catch (NumberFormatException e) {
            return DEFAULT_QUERY_DAYS;
        }
    }

    /** The amount returned: the credit of the detail, or a negative debit recorded as the refund. */
    private static BigDecimal refundAmount(DynamicObject transDetail) {
        BigDecimal credit = transDetail.getBigDecimal("creditamount");
        return credit != null && credit.signum() != 0 ? credit : transDetail.getBigDecimal("debitamount").abs();
    }
}

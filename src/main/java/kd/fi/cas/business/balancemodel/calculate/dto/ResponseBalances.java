package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;

/**
 * The balance of an account and currency (in one organisation) answering a balance request.
 */
public class ResponseBalances {
    private final Long accountId;
    private final Long currencyId;
    private final Balance balance;

    public ResponseBalances(Long accountId, Long currencyId, Balance balance) {
        this.accountId = accountId;
        this.currencyId = currencyId;
        this.balance = balance;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Balance getBalance() {
        return balance;
    }

    /** The amounts of a balance. */
    public static class Balance {
        private final BigDecimal monthStart;

        /**
         * @param monthStart the balance the queried day starts the next one with: for an end-date
         *                   query, every movement up to and including the end date
         */
        public Balance(BigDecimal monthStart) {
            this.monthStart = monthStart;
        }

        public BigDecimal getMonthStart() {
            return monthStart;
        }
    }
}

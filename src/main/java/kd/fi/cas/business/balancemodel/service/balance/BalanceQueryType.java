package kd.fi.cas.business.balancemodel.service.balance;

/**
 * How a balance query reads its dates.
 */
public enum BalanceQueryType {
    /** The balance as at the end date: every movement up to and including that day. */
    ENDDATE
}

/*
 * Holds one balance request as plain fields with accessors. BalanceDataService reads its
 * organisations, accounts, currencies, end date and type.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;
import java.util.Set;

/**
 * One balance request: the organisations, accounts and currencies asked for, the date range and
 * the balance type (a value of BalanceType).
 */
public class RequestBalanceParameter {
    /**
     * A null or empty set leaves organisations unrestricted in BalanceDataService.
     */
    private Set<Long> orgIds;
    /**
     * Accounts and currencies go straight into "in" filters.
     */
    private Set<Long> accountIds;
    private Set<Long> currencyIds;
    private Date startDate;
    private Date endDate;
    /**
     * Read through BalanceType.of, where any value other than "statement" selects the journal.
     */
    private String type;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

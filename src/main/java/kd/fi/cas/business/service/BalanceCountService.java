package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;

/**
 * Journal and statement balances of bank accounts as at a date, for reconciliation and balance
 * adjustment (see {@link BalanceDataService} for how a balance is made up).
 */
public class BalanceCountService {

    /** The journal balance of an account and currency in every organisation. */
    public BigDecimal getJournalBalanceByAccount(Long accountId, Long currencyId, Date endDate) {
        return balance(BalanceType.JOURNAL, null, accountId, currencyId, null, endDate);
    }

    /**
     * The journal balance of an account and currency in the organisations allowed to use it
     * (null: all) whose cash management is initialised (their record in orgInitMap is finished).
     */
    public BigDecimal getJournalBalanceByAccount(long accountId, long currencyId, Date endDate, Set<Long> authorOrgIds,
                                                 Map<Long, DynamicObject> orgInitMap) {
        Set<Long> orgIds = null;
        if (authorOrgIds != null) {
            orgIds = new HashSet<>();
            for (Long orgId : authorOrgIds) {
                DynamicObject init = orgInitMap == null ? null : orgInitMap.get(orgId);
                if (init != null && init.getBoolean("isfinishinit")) {
                    orgIds.add(orgId);
                }
            }
            if (orgIds.isEmpty()) {
                return BigDecimal.ZERO;
            }
        }
        return balance(BalanceType.JOURNAL, orgIds, accountId, currencyId, null, endDate);
    }

    /**
     * The statement balance of an account and currency. Statements are kept per account, so the
     * organisation managing the account does not narrow them.
     */
    public BigDecimal getStatmBalance(Long createOrgId, Long accountId, Long currencyId, Date endDate) {
        return balance(BalanceType.STATE, null, accountId, currencyId, null, endDate);
    }

    /** Statement balances of accounts and their currencies, keyed "accountId-currencyId". */
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> accountIds, Map<Long, Set<Long>> acctToCurrencies, Date endDate) {
        Map<String, BigDecimal> balances = new HashMap<>();
        Set<Long> currencyIds = new HashSet<>();
        for (Long accountId : accountIds) {
            Set<Long> currencies = acctToCurrencies.get(accountId);
            if (currencies == null) {
                continue;
            }
            currencyIds.addAll(currencies);
            for (Long currencyId : currencies) {
                balances.put(accountId + "-" + currencyId, BigDecimal.ZERO);
            }
        }
        if (balances.isEmpty()) {
            return balances;
        }
        // one query for all accounts and currencies; pairs the map does not ask for are left out
        for (ResponseBalances balance : balances(BalanceType.STATE, null, accountIds, currencyIds, null, endDate)) {
            balances.computeIfPresent(balance.getAccountId() + "-" + balance.getCurrencyId(),
                    (key, sum) -> sum.add(balance.getBalance().getMonthStart()));
        }
        return balances;
    }

    /** A balance of one organisation's records of an account and currency as at the end date. */
    public BigDecimal queryByBalanceModel(BalanceType balanceType, Long orgId, Long accountId, Long currencyId,
                                          Date startDate, Date endDate) {
        return balance(balanceType, orgId == null ? null : Collections.singleton(orgId), accountId, currencyId, startDate, endDate);
    }

    private BigDecimal balance(BalanceType type, Set<Long> orgIds, Long accountId, Long currencyId, Date startDate, Date endDate) {
        if (accountId == null || currencyId == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (ResponseBalances balance : balances(type, orgIds, Collections.singleton(accountId), Collections.singleton(currencyId),
                startDate, endDate)) {
            total = total.add(balance.getBalance().getMonthStart());
        }
        return total;
    }

    private List<ResponseBalances> balances(BalanceType type, Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds,
                                            Date startDate, Date endDate) {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setType(type.getValue());
        param.setOrgIds(orgIds);
        param.setAccountIds(accountIds);
        param.setCurrencyIds(currencyIds);
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        return BalanceDataService.getInstance().getBalances(Collections.singletonList(param), BalanceQueryType.ENDDATE);
    }
}

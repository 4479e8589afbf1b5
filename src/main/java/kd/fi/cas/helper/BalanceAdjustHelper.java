package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Balance adjustment tables (cas_balanceadjust) of a bank account: the standard entry fields, the
 * extension fields an implementation maps onto the entries, and the figures the table is built
 * from.
 */
public class BalanceAdjustHelper {

    /** The standard fields of the journal entry (bank_entry); extension mappings may not write them. */
    public static final Set<String> BANK_ENTRY_STD_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "bank_org", "bank_bookdate", "bank_bizdate", "bank_description", "bank_settletype", "bank_settlenumber",
            "bank_billtype", "bank_billnumber", "bank_vouchernumber", "bank_debitamount", "bank_creditamount",
            "banksourceType", "bankbillid", "pddate", "avddate", "preparationdate", "sysdate", "banksource", "cashier",
            "feepayer", "bank_reason", "bankoppunit", "oppacctnumber", "bankoppbank", "bank_errmessage")));

    /** The standard fields of the statement entry (enter_entry); extension mappings may not write them. */
    public static final Set<String> ENTER_ENTRY_STD_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "billid", "sourceType", "enter_bizdate", "enter_description", "enter_settletype", "enter_settlenumber",
            "enter_creditamount", "enter_debitamount", "ratesdate", "tradenumber", "source", "balanceamt", "enter_reason",
            "bankdetailno", "oppunit", "oppbank", "oppaccountnumber", "enter_errmessage")));

    /**
     * The extension mapping of one side, entry field to source field, configured in
     * cas_extendconfig under balanceadjust.journal.extfields (journal side) or
     * balanceadjust.statement.extfields (statement side) as "entryfield:sourcefield,...".
     */
    public static Map<String, String> getExtFieldMap(boolean isJournal) {
        Map<String, String> map = new LinkedHashMap<>();
        String config = ExtendConfigHelper.getValue(isJournal ? "balanceadjust.journal.extfields" : "balanceadjust.statement.extfields");
        if (config == null) {
            return map;
        }
        for (String pair : config.split(",")) {
            String[] parts = pair.split(":");
            if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
                map.put(parts[0].trim(), parts[1].trim());
            }
        }
        return map;
    }

    /** The select list with the extension source fields it does not name yet appended. */
    public static String appendExtFields(String selectProps, Collection<String> extFields) {
        Set<String> present = new HashSet<>();
        for (String field : selectProps.split(",")) {
            present.add(field.trim());
        }
        StringBuilder select = new StringBuilder(selectProps);
        for (String field : new LinkedHashSet<>(extFields)) {
            if (field != null && !field.trim().isEmpty() && present.add(field.trim())) {
                select.append(',').append(field.trim());
            }
        }
        return select.toString();
    }

    /**
     * The ids of the rows of one side (cas_bankstatement or cas_bankjournal) dated on or before the
     * end date that were reconciled against rows dated after it, so that on the end date they were
     * still open. Reconciliations are the cas_checkedresult records of the organisation (company),
     * account and currency; their entries name each row (bizobject, billid) and its date (bizdate).
     */
    public static List<String> getHasCheckedByDate(Long orgId, Long accountBankId, Long currencyId, Date endDate, String entity) {
        Date dayEnd = DateUtils.getDataFormat(endDate == null ? new Date() : endDate, false);
        Map<Long, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_checkedresult",
                "id,entry.bizobject as bizobject,entry.billid as billid,entry.bizdate as bizdate", new QFilter[]{
                        new QFilter("company", "=", orgId), new QFilter("accountbank", "=", accountBankId),
                        new QFilter("currency", "=", currencyId)})) {
            groups.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>()).add(row);
        }
        Set<String> ids = new LinkedHashSet<>();
        for (List<DynamicObject> rows : groups.values()) {
            boolean closedLater = false;
            for (DynamicObject row : rows) {
                if (row.getDate("bizdate") != null && row.getDate("bizdate").after(dayEnd)) {
                    closedLater = true;
                }
            }
            if (!closedLater) {
                continue;
            }
            for (DynamicObject row : rows) {
                Date date = row.getDate("bizdate");
                if (entity.equals(row.getString("bizobject")) && date != null && !date.after(dayEnd)) {
                    ids.add(String.valueOf(row.get("billid")));
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /** The net amount (debit less credit) the organisation booked on the account in the currency in the period. */
    public static BigDecimal getAmountByPeriod(long periodId, long accountBankId, long orgId, long currencyId) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cas_bankjournal", "debitamount,creditamount", new QFilter[]{
                new QFilter("period", "=", periodId), new QFilter("accountbank", "=", accountBankId),
                new QFilter("org", "=", orgId), new QFilter("currency", "=", currencyId),
                new QFilter("isvalid", "=", Boolean.TRUE)})) {
            amount = amount.add(row.getBigDecimal("debitamount")).subtract(row.getBigDecimal("creditamount"));
        }
        return amount;
    }

    /** The latest balance adjustment table of the organisation, account and currency by date; null when none. */
    public static DynamicObject getLastBalanceAdjust(long orgId, long accountBankId, long currencyId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_balanceadjust", "id,billno,billstatus,bizdate", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("bankaccount", "=", accountBankId),
                new QFilter("currency", "=", currencyId)}, "bizdate desc,id desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}

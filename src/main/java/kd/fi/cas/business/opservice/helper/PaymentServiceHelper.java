package kd.fi.cas.business.opservice.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * Batch look-ups of the payees of payment bills, so that conversions and services read each
 * counterparty and bank account once instead of bill by bill.
 */
public class PaymentServiceHelper {

    /**
     * The records of an entity with the given ids (with the given fields), keyed by the value of
     * keyField; no id gives an empty map.
     */
    public static Map<Object, DynamicObject> queryDatas(String entityName, String fields, String keyField, Set<Long> ids) {
        Map<Object, DynamicObject> datas = new LinkedHashMap<>();
        if (ids == null || ids.isEmpty()) {
            return datas;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName, fields, new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject record : records) {
            Object key = "id".equals(keyField) ? record.getPkValue() : record.get(keyField);
            datas.put(key, record);
        }
        return datas;
    }

    /**
     * The ids to read for payment bills, by kind: payees that are suppliers ("key_Supplier"),
     * customers ("key_Customer"), organisations ("key_allpayee") or users ("key_User"); with
     * withAcctBank also the payees' bank accounts ("key_payeeAcctbank"). The ids are added to the
     * given map (a new one when null).
     */
    public static Map<String, Set<Long>> getNeedQueryIds(DynamicObject[] payBills, Map<String, Set<Long>> needQueryIds,
                                                         boolean withAcctBank) {
        Map<String, Set<Long>> ids = needQueryIds == null ? new HashMap<>() : needQueryIds;
        for (String key : new String[]{"key_Supplier", "key_Customer", "key_allpayee", "key_User", "key_payeeAcctbank"}) {
            ids.putIfAbsent(key, new HashSet<>());
        }
        for (DynamicObject payBill : payBills) {
            long payee = payBill.getLong("payee");
            String payeeType = payBill.getString("payeetype");
            if (payee != 0L) {
                if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
                    ids.get("key_Supplier").add(payee);
                } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
                    ids.get("key_Customer").add(payee);
                } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                    ids.get("key_allpayee").add(payee);
                } else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payeeType)) {
                    ids.get("key_User").add(payee);
                }
            }
            long acctBank = payBill.getLong("payeeacctbank");
            if (withAcctBank && acctBank != 0L) {
                ids.get("key_payeeAcctbank").add(acctBank);
            }
        }
        return ids;
    }

    /** Adds ids to the set of a kind, creating the set when missing. */
    public static void addIds(Map<String, Set<Long>> needQueryIds, Set<Long> ids, String key) {
        needQueryIds.computeIfAbsent(key, k -> new HashSet<>()).addAll(ids);
    }

    /**
     * The bank accounts ("bd_accountbanks") payment bills pay to that are not among the known
     * accounts, found by the payee bank account number, keyed "organisation id!account number"
     * (the organisation owning the account). With orgIds only accounts of those organisations
     * are looked up; with onlyMissing the bills whose account is known are skipped.
     */
    public static Map<String, DynamicObject> queryMultiFilterBanks(DynamicObject[] payBills, Map<Object, DynamicObject> knownBanks,
                                                                 Set<Long> orgIds, boolean onlyMissing) {
        Set<String> numbers = new HashSet<>();
        for (DynamicObject payBill : payBills) {
            long acctBank = payBill.getLong("payeeacctbank");
            if (onlyMissing && acctBank != 0L && knownBanks != null && knownBanks.containsKey(acctBank)) {
                continue;
            }
            String number = payBill.getString("payeebanknum");
            if (number != null && !number.trim().isEmpty()) {
                numbers.add(number.trim());
            }
        }
        Map<String, DynamicObject> banks = new HashMap<>();
        if (numbers.isEmpty()) {
            return banks;
        }
        QFilter filter = new QFilter("bankaccountnumber", "in", numbers);
        if (orgIds != null && !orgIds.isEmpty()) {
            filter.and(new QFilter("company", "in", orgIds));
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,company,openorg,bank,bankaccountnumber",
                new QFilter[]{filter});
        for (DynamicObject account : accounts) {
            DynamicObject company = account.getDynamicObject("company");
            if (company != null) {
                banks.putIfAbsent(company.getPkValue() + "!" + account.getString("bankaccountnumber"), account);
            }
        }
        return banks;
    }
}

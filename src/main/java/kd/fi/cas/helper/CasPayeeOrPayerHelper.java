package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The bank details of the counterparty of a cash bill: a supplier's or customer's bank row
 * (entry_bank: bankaccount, bank, isdefault_bank, the default row first), or for an organisation
 * its default receiving bank account.
 */
public class CasPayeeOrPayerHelper {

    /**
     * The counterparty's account number and bank, under the field names of the bill: payee fields
     * (payeebanknum, payeebank) for a payment bill, payer fields (payeracctbanknum, f7_payerbank)
     * otherwise. Empty when the counterparty has no bank details.
     */
    public static Map<String, Object> getPayeeOrPayerInfo(Object counterparty, Object counterpartyType, String billEntity) {
        Map<String, Object> info = new HashMap<>();
        Object id = counterparty instanceof DynamicObject ? ((DynamicObject) counterparty).getPkValue() : counterparty;
        if (id == null || counterpartyType == null || "0".equals(String.valueOf(id))) {
            return info;
        }
        String type = String.valueOf(counterpartyType);
        String accountNumber = null;
        DynamicObject bank = null;
        if ("bd_supplier".equals(type) || "bd_customer".equals(type)) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, type);
            DynamicObjectCollection rows = record == null ? null : record.getDynamicObjectCollection("entry_bank");
            if (rows != null && !rows.isEmpty()) {
                DynamicObject chosen = rows.get(0);
                for (DynamicObject row : rows) {
                    if (row.getBoolean("isdefault_bank")) {
                        chosen = row;
                        break;
                    }
                }
                accountNumber = chosen.getString("bankaccount");
                bank = chosen.getDynamicObject("bank");
            }
        } else if ("bos_org".equals(type)) {
            DynamicObject account = AccountBankHelper.getDefaultRecAccount(Long.valueOf(String.valueOf(id)));
            if (account != null) {
                accountNumber = account.getString("bankaccountnumber");
                bank = account.getDynamicObject("bank");
            }
        }
        if (accountNumber == null || accountNumber.trim().isEmpty()) {
            return info;
        }
        boolean payBill = "cas_paybill".equals(billEntity);
        info.put(payBill ? "payeebanknum" : "payeracctbanknum", accountNumber);
        info.put(payBill ? "payeebank" : "f7_payerbank", bank);
        return info;
    }
}

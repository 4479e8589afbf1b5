package kd.fi.cas.formplugin.importscheme.importhelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Recognises a bank statement in a data page: where its header row is, its detail rows as bill
 * fields, the bank account it belongs to, their order and whether they add up.
 */
public interface IBankStatementRecognizable {

    /**
     * The bank accounts a statement may belong to when a recogniser is given none: every open,
     * real bank account, keyed by its account number.
     */
    Supplier<Map<String, DynamicObject>> BankAcctSupplier = () -> {
        Map<String, DynamicObject> accounts = new LinkedHashMap<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load("bd_accountbanks",
                "id,number,name,bankaccountnumber,bank,company,openorg,currency",
                new QFilter[]{new QFilter("acctstatus", "!=", "closed"), new QFilter("isvirtual", "=", false)});
        for (DynamicObject row : rows) {
            String number = row.getString("bankaccountnumber");
            if (number != null && !number.trim().isEmpty()) {
                accounts.putIfAbsent(number.trim(), row);
            }
        }
        return accounts;
    };

    /**
     * The import scheme ("cas_bankstaimpsche") used when a recogniser is given none: the first
     * enabled scheme by number, or null when there is none.
     */
    Supplier<DynamicObject> ImportSchemeSupplier = () -> {
        DynamicObject[] schemes = BusinessDataServiceHelper.load("cas_bankstaimpsche",
                "id,number,name,bank,enable,entryentity,entryentity.billfield,entryentity.columnname,entryentity.columnname1,"
                        + "entryentity.columnname2,entryentity.columnname3,entryentity.mustrecord",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)}, "number");
        return schemes.length == 0 ? null : schemes[0];
    };

    /** Finds the header row of the page; false when the page has none the import scheme knows. */
    boolean toDistinguishFileHead(BankStatementImportFileDataPage dataPage);

    /** The statement of the page with its detail rows keyed by bill field. */
    AcctBankStatement toDistinguish(BankStatementImportFileDataPage dataPage) throws Exception;

    /** The bank account the page most likely belongs to, or null. */
    DynamicObject toDistinguishBankAcct(BankStatementImportFileDataPage dataPage);

    /** The statement with its detail rows in transaction order. */
    AcctBankStatement toOrder(AcctBankStatement acctBankStatement);

    /** The statement after its amounts and balances were checked. */
    AcctBankStatement checkData(AcctBankStatement acctBankStatement);
}

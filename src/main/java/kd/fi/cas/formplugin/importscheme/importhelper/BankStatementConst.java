/*
 * String keys that name the columns of a standard bank statement row, the same keys used in the
 * row maps that AcctBankStatement holds. AcctBankStatement's summary methods read "bizdate",
 * "transtime", "balanceamt", "debitamount" and "creditamount" as literals rather than through
 * these constants. Changing a value here therefore does not change what those methods read, and
 * the two must be kept equal by hand. Map lookups are case-sensitive, so each key must be used
 * exactly as written; PAYEENAME, for one, is the only value with an upper-case letter.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

/**
 * @desc 银行流水公共常量池
 */
public class BankStatementConst {

    /**
     * 交易金额：支出。
     */
    public static final String DEBITAMOUNT = "debitamount";

    /**
     * 交易金额：收入。
     */
    public static final String CREDITAMOUNT = "creditamount";

    /**
     * 收支方向。
     */
    public static final String CREDIT_OR_DEBIT = "credit_or_debit";

    /**
     * 业务日期。
     */
    public static final String BIZDATE = "bizdate";

    /**
     * 交易时间。
     */
    public static final String TRANSTIME = "transtime";

    /**
     * 余额。
     */
    public static final String BALANCEAMT = "balanceamt";

    /**
     * 借或贷：贷（收入）。
     */
    public static final String CREDIT_FLAG = "credit_flag";
    /**
     * 借或贷：借（支出）。
     */
    public static final String DEBIT_FLAG = "debit_flag";
    /**
     * A single semicolon, held as a plain string. It needs no escaping when passed to
     * String.split, since ';' is not a regular-expression metacharacter.
     */
    public static final String FILE_FIELD_DELIMITER = ";";

    /**
     * 收支方向标识。
     */
    public static final String RECEIPT_EXPENDITURE_FLAG = "credit_debit_flag";
    /**
     * 对方户名。
     */
    public static final String OPPUNITNAME = "oppunitname";
    /**
     * 对方账号。
     */
    public static final String OPPACCOUNTNUMBER = "oppaccountnumber";

    /**
     * 对方银行。
     */
    public static final String OPPBANK = "oppbank";

    /**
     * 付款方名称。
     */
    public static final String PAYERNAME = "payername";

    /**
     * 付款方账号
     */
    public static final String PAYERACCOUNTNUMBER = "payeraccountnumber";

    /**
     * 付款开户行
     */
    public static final String PAYERBANK = "payerbank";

    /**
     * 收款方名称
     */
    public static final String PAYEENAME = "payeeName";

    /**
     * 收款方账号
     */
    public static final String PAYEEACCOUNTNUMBER = "payeeaccountnumber";

    /**
     * 收款开户行
     */
    public static final String PAYEEBANK = "payeebank";

    /**
     * 摘要说明。
     */
    public static final String DESCRIPTION = "description";

    /**
     * 结算方式。
     */
    public static final String SETTLEMENTTYPE = "settlementtype";

    /**
     * 结算号。
     */
    public static final String SETTLEMENTNUMBER = "settlementnumber";

    /**
     * 票据号。
     */
    public static final String BANKCHECKFLAG = "bankcheckflag";

    /**
     * 凭证号。
     */
    public static final String BANKVOUVHERNO = "bankvouvherno";

    /**
     * 柜员
     */
    public static final String CASHIER = "cashier";

    /**
     * 交易流水号。
     */
    public static final String TRADENUMBER = "tradenumber";

    /**
     * 起息日。
     */
    public static final String RATESDATE = "ratesdate";

    /**
     * 序列号。
     */
    public static final String SEQUENCENUMBER = "sequencenumber";

    /**
     * 用途。
     */
    public static final String USE = "use";

    /**
     * 附言。
     */
    public static final String POSTSCRIPT = "postscript";

    /**
     * 备注。
     */
    public static final String NOTE = "note";

    /**
     * 流水号
     */
    public static final String BANKDETAILNO = "bankdetailno";

    /**
     * 开户银行
     */
    public static final String ACCOUNTBANK = "accountbank";

    /**
     * Row key for the currency column, spelled the same as the other lower-case keys.
     */
    public static final String CURRENCY = "currency";
}

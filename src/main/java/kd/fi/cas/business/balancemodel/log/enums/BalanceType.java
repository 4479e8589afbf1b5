package kd.fi.cas.business.balancemodel.log.enums;

/**
 * The two balances kept for a bank account: the company's own books (bank journal) and the
 * bank's side (bank statement).
 */
public enum BalanceType {
    JOURNAL("journal"),
    STATE("statement");

    private final String value;

    BalanceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The balance type of a value, or null for an unknown value. */
    public static BalanceType of(String value) {
        for (BalanceType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

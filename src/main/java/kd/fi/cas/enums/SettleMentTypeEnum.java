package kd.fi.cas.enums;

/**
 * Kinds of settlement type (field settlementtype of the settlement type base data).
 */
public enum SettleMentTypeEnum {
    MONEY("0"),
    CHECK("1"),
    PROMISSORY("2"),
    DRAFT("3"),
    COLLECT("4"),
    BUSINESS("5"),
    BANK("6"),
    CREDIT("7"),
    VIRTUAL("8");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

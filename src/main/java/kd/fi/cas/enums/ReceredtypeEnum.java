package kd.fi.cas.enums;

/**
 * Receipt state of a transaction detail (field receredtype).
 */
public enum ReceredtypeEnum {
    Pending("0");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

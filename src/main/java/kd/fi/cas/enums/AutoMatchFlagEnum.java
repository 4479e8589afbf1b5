package kd.fi.cas.enums;

/**
 * Bank-matching flag of a bill (field matchflag): not yet matched, or no matching needed.
 */
public enum AutoMatchFlagEnum {
    NONE("0"),
    NONEED("3");

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

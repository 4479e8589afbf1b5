package kd.fi.cas.enums;

/**
 * Red-offset mark of a receipt bill (field hotaccount; "0" means none).
 */
public enum HotAccountEnum {
    HOTBILL("1");

    private final String value;

    HotAccountEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

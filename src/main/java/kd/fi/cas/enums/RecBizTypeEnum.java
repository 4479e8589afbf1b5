package kd.fi.cas.enums;

/**
 * Business types of receiving types (field biztype) that the receipt plug-ins treat specially.
 */
public enum RecBizTypeEnum {
    AGENT_RECEIVING("109");

    private final String value;

    RecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

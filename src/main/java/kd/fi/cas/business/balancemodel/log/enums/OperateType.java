package kd.fi.cas.business.balancemodel.log.enums;

/**
 * What happened to a record that moves a balance.
 */
public enum OperateType {
    ADD("add");

    private final String value;

    OperateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

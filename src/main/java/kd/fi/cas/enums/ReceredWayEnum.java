package kd.fi.cas.enums;

/**
 * How a transaction detail was matched with business bills (field receredway).
 */
public enum ReceredWayEnum {
    SINGLEMATCH("singlematch"),
    HANDMATCH("handmatch"),
    REVERSEMATCH("reversematch"),
    DIFFERMATCH("differmatch");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

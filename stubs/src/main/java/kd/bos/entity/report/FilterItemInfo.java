/*
 * Stand-in for the host platform: one item of a report's query filter: the name of a filter field
 * and the value the person entered in it.
 */
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    /** The value as text; null when the field is empty. */
    public String getString() {
        return value == null ? null : value.toString();
    }
}

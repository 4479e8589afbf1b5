/*
 * Stand-in for the host platform: the total of one numeric list column over every row that meets the list's filters.
 */
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private final String fieldName;
    private final BigDecimal value;

    public SummaryResult(String fieldName, BigDecimal value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public BigDecimal getValue() {
        return value;
    }
}

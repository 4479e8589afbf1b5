/*
 * Stand-in for the host platform: a condition of a conversion or matching rule, kept as JSON:
 * rows "field op value" (filterRow: fieldName, compareType, value, logic "and"/"or") and a free
 * formula (expression). buildFullFormula joins them into one formula over the entity's fields:
 * each row as `fieldName compareType literal` (a number as written, any other value in single
 * quotes), the rows by their logic, and the expression and-ed on in parentheses.
 */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class CRCondition {
    private List<FilterRow> filterRow = new ArrayList<>();
    private String expression;

    /** One row of the condition. */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private String value;
        private String logic;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The whole condition as one formula; "" when it has no rows and no expression. */
    public String buildFullFormula(MainEntityType entityType) {
        StringBuilder formula = new StringBuilder();
        for (FilterRow row : filterRow) {
            String field = row.getFieldName();
            String first = field == null ? null : field.split("\\.")[0];
            if (first == null || entityType.getProperty(first) == null && entityType.findEntryOf(first) == null) {
                throw new KDBizException("The condition names no field of " + entityType.getName() + ": " + field);
            }
            if (formula.length() > 0) {
                formula.append("or".equalsIgnoreCase(row.getLogic()) ? " or " : " and ");
            }
            formula.append(field).append(' ').append(row.getCompareType()).append(' ').append(literal(row.getValue()));
        }
        if (expression != null && !expression.trim().isEmpty()) {
            return formula.length() == 0 ? expression.trim() : "(" + formula + ") and (" + expression.trim() + ")";
        }
        return formula.toString();
    }

    private static String literal(String value) {
        if (value != null && value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }
}

/*
 * Stand-in for the host platform: one row of a DataSet; values by column name, with typed
 * getters that convert (a null value stays null).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    /** The value of the named column; an unknown column is an error. */
    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    default Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convert(get(field));
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }
}

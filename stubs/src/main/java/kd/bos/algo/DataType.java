/*
 * Stand-in for the host platform: the type of a DataSet column; a row holds its values as the
 * matching Java type (String, Integer, Long, BigDecimal, Boolean, Date).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityBase;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a column holding this value (text for null). */
    static DataType of(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Number) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        return v instanceof Date ? TimestampType : StringType;
    }

    /** The value as this type holds it; a value that cannot be converted is kept as it is. */
    Object convert(Object v) {
        if (v instanceof DataEntityBase) {
            v = ((DataEntityBase) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        try {
            if (this == StringType) {
                return v instanceof Date ? v : v.toString();
            }
            if (this == IntegerType) {
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            }
            if (this == LongType) {
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            }
            if (this == BigDecimalType) {
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            }
            if (this == BooleanType) {
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            }
        } catch (NumberFormatException e) {
            return v;
        }
        return v;
    }

    @Override
    public String toString() {
        return name;
    }
}

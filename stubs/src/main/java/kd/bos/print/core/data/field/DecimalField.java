/*
 * Stand-in for the host platform: a print data value holding a decimal amount.
 */
package kd.bos.print.core.data.field;

public class DecimalField extends Field<java.math.BigDecimal> {

    public DecimalField(java.math.BigDecimal value) {
        super(value);
    }
}

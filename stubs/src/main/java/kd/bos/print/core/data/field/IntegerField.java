/*
 * Stand-in for the host platform: a print data value holding a small whole number.
 */
package kd.bos.print.core.data.field;

public class IntegerField extends Field<Integer> {

    public IntegerField(Integer value) {
        super(value);
    }
}

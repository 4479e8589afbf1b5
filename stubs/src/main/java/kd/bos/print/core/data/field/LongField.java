/*
 * Stand-in for the host platform: a print data value holding a whole number (an id or count).
 */
package kd.bos.print.core.data.field;

public class LongField extends Field<Long> {

    public LongField(Long value) {
        super(value);
    }
}

/*
 * Stand-in for the host platform: a print data value for an empty field.
 */
package kd.bos.print.core.data.field;

public class NullField extends Field<Object> {

    public NullField() {
        super(null);
    }
}

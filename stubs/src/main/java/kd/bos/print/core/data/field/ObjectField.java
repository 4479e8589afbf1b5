/*
 * Stand-in for the host platform: a print data value holding a other value (a date, a flag).
 */
package kd.bos.print.core.data.field;

public class ObjectField extends Field<Object> {

    public ObjectField(Object value) {
        super(value);
    }
}

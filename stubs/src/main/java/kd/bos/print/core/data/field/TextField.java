/*
 * Stand-in for the host platform: a print data value holding a text.
 */
package kd.bos.print.core.data.field;

public class TextField extends Field<String> {

    public TextField(String value) {
        super(value);
    }
}

/*
 * Stand-in for the host platform: a value of a print data row, typed by its subclass.
 */
package kd.bos.print.core.data.field;

public abstract class Field<T> {
    private final T value;

    protected Field(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

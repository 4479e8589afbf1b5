/*
 * Stand-in for the host platform: one slice of a chart: its name, value and colour.
 */
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Number value;
    private final String color;

    public ItemValue(String name, Number value) {
        this(name, value, null);
    }

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }
}

/*
 * Stand-in for the host platform: builds the colours of some rows of a grid or list and sends them to that control through the client view proxy (kept there so a driver can read them).
 */
package kd.bos.form.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {
    private int[] rows = new int[0];
    private String foreColor;
    private String backColor;
    private final List<Map<String, Object>> styles = new ArrayList<>();

    public void setRows(int[] rows) {
        this.rows = rows.clone();
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** Adds the style of the rows set now (their colours) to what will be sent. */
    public void buildStyle() {
        for (int row : rows) {
            Map<String, Object> style = new HashMap<>();
            style.put("row", row);
            style.put("foreColor", foreColor);
            style.put("backColor", backColor);
            styles.add(style);
        }
    }

    /** The styles built, one per row. */
    public List<Map<String, Object>> build() {
        return styles;
    }

    /** Sends the styles built to the control (a grid or list) of the form the proxy belongs to. */
    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.invokeControlMethod(key, "setRowStyle", styles);
    }
}

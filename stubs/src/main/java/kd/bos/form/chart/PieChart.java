/*
 * Stand-in for the host platform: a pie chart control: its series, legend and tooltip settings; refresh sends what was set to the client, which the view keeps as the chart shown.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class PieChart extends Control {
    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, String> legend = new HashMap<>();
    private final Map<String, String> tooltip = new HashMap<>();
    private boolean showLegend;
    private boolean showTooltip;
    private List<PieSeries> shown = new ArrayList<>();

    public void clearData() {
        series.clear();
    }

    public PieSeries createPieSeries(String name) {
        PieSeries created = new PieSeries(name);
        series.add(created);
        return created;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setLegendPropValue(String property, String value) {
        legend.put(property, value);
    }

    public void addTooltip(String property, String value) {
        tooltip.put(property, value);
    }

    public void refresh() {
        shown = new ArrayList<>(series);
    }

    /** The series the chart shows since its last refresh. */
    public List<PieSeries> getShownSeries() {
        return shown;
    }
}

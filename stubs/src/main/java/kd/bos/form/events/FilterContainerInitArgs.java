/*
 * Stand-in for the host platform: a list's filter container is being set up; plug-ins change its common and fast filter columns (their defaults, their items, which there are).
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> fastFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    /** The set-up event these arguments belong to: they carry its columns themselves. */
    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }
}

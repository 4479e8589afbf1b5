/*
 * Stand-in for the host platform: the filters a list is opened with (or that a list's last fetch used), and which entity (head or an entry) its rows are selected on.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private String selectEntity;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public void setSelectEntity(String selectEntity) {
        this.selectEntity = selectEntity;
    }
}

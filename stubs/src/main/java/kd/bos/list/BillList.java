/*
 * Stand-in for the host platform: the list control (billlistap): its rows as loaded through the list's filters, and the rows a person selected.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
    private QFilter filter;
    private String entityId;
    private DynamicObjectCollection rows;
    private final List<Integer> selected = new ArrayList<>();
    private Runnable loader;

    public ListFilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The host's loading of the rows, run on refresh. */
    public void setLoader(Runnable loader) {
        this.loader = loader;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
        selected.clear();
    }

    /** The rows the list shows now. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void refreshData() {
        loader.run();
    }

    public void refresh() {
        refreshData();
    }

    /** A person selects the rows at these positions. */
    public void selectRows(int... rowIndexes) {
        selected.clear();
        for (int row : rowIndexes) {
            selected.add(row);
        }
    }

    public void clearSelection() {
        selected.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (int row : selected) {
            DynamicObject record = rows.get(row);
            ListSelectedRow selectedRow = new ListSelectedRow(record.getPkValue());
            if (record.containsProperty("billno")) {
                selectedRow.setBillNo(record.getString("billno"));
            }
            result.add(selectedRow);
        }
        return result;
    }
}

/*
 * Stand-in for the host platform: an open list of an entity's records. Its rows load after the form opens and on each refresh: the list plug-ins' setFilter event, then the records that meet the list control's, the opener's and the event's filters.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final String entityId;
    private final BillList billList = new BillList();

    ListView(ListShowParameter parameter, MainEntityType listMeta, String entityId, FormView parent) {
        super(parameter, listMeta, listMeta.getListPlugins(), parent);
        this.entityId = entityId;
        billList.setKey("billlistap");
        billList.setView(this);
        billList.setEntityId(entityId);
        billList.setLoader(this::loadRows);
        controls.put("billlistap", billList);
    }

    @Override
    protected void open(Object pk) {
        super.open(null);
        loadRows();
    }

    private void loadRows() {
        SetFilterEvent event = new SetFilterEvent(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(event);
            }
        });
        List<QFilter> filters = new ArrayList<>(billList.getClientQueryFilterParameter().getQFilters());
        filters.add(billList.getFilter());
        filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        filters.addAll(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        StringBuilder fields = new StringBuilder("id");
        for (DynamicProperty p : EntityMetadataCache.getDataEntityType(entityId).getProperties().values()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                fields.append(',').append(p.getName());
            }
        }
        billList.setRows(EntityStore.query(entityId, fields.toString(), filters.toArray(new QFilter[0]), event.getOrderBy(), -1));
    }

    @Override
    protected OperationResult runOperation(String operationKey) {
        OperationResult result = OperationRunner.run(operationKey, entityId, null, getSelectedRows().getPrimaryKeyValues());
        if ("delete".equals(operationKey)) {
            loadRows();
        }
        return result;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public String getBillFormId() {
        return entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    public void refresh() {
        loadRows();
    }

    public BillList getBillList() {
        return billList;
    }
}

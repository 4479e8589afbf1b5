/*
 * Shows the current user's cas_recwarnresult records and lets them mark selected records as
 * confirmed (status 1) or back to pending (status 0), then tells the calling view whether any
 * pending record is left. registerListener and afterCreateNewData both limit the list to rows
 * whose creater is the current user, and afterCreateNewData also fills the prompt label with
 * counts passed in by the caller. The itemsure and itemcancel operations collect the selected
 * primary keys and refuse the whole batch if any record is already in the target state. Otherwise
 * they update the table directly and refresh the list.
 */
package kd.fi.cas.formplugin.rec;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.StringUtils;

public class RecWarnBillList extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("ok");
        addItemClickListeners("itemsure", "itemcancel");
        BillList billList = (BillList)this.getControl("billlistap");
        // Adding the creater filter to the client query parameters scopes the very first query,
        // before any data is loaded.
        billList.getClientQueryFilterParameter().getQFilters().add(new QFilter("creater", "=", CasHelper.getCurrentUser()));
    }

    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object sumAll = customParams.get("sumAll");
        Object sumWarn = customParams.get("sumWarn");
        // The label is rewritten only when the caller passed both sumAll and sumWarn; with either
        // missing the label keeps its designed text.
        if (sumAll != null && sumWarn != null) {
            Label tisp = (Label)this.getControl("labelap1");
            tisp.setText(String.format(ResManager.loadKDString("已选择“%1$s”条记录，其中%2$s条存在重复录入风险。请确认是否继续。", "RecWarnBillList_1", "fi-cas-formplugin"), sumAll, sumWarn));
        }

        BillList billList = (BillList)this.getControl("billlistap");
        billList.setFilter(new QFilter("creater", "=", CasHelper.getCurrentUser()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        // The key is lower-cased before matching, so only a control whose key lower-cases to "ok"
        // reaches the case below.
        switch(key) {
            case "ok":
                // isTrue is true only when the current user has no record with status "0", so the
                // parent receives false while any warning is still pending.
                boolean isTrue = !QueryServiceHelper.exists("cas_recwarnresult", new QFilter[]{new QFilter("creater", "=", CasHelper.getCurrentUser()), new QFilter("status", "=", "0")});
                this.getView().returnDataToParent(isTrue);
                this.getView().close();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        int size;
        DBRoute route;
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Set<Long> ids;
        ListSelectedRow selRow;
        Iterator iterator;

        switch(operateKey) {
            case "itemsure":
                size = selectedRows.size();
                // With nothing selected the user gets a tip and no query or update runs.
                if (size == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecWarnBillList_0", "fi-cas-formplugin"));
                    return;
                }

                ids = new HashSet(size);
                iterator = selectedRows.iterator();

                while(iterator.hasNext()) {
                    selRow = (ListSelectedRow)iterator.next();
                    // A null primary key is stored as 0L, and duplicate keys collapse in the set;
                    // a key whose text is not a number makes Long.parseLong throw.
                    ids.add(selRow.getPrimaryKeyValue() == null ? 0L : Long.parseLong(selRow.getPrimaryKeyValue().toString()));
                }

                // If any selected record already has status "1" the whole batch is rejected. For
                // example, selecting ids 5 and 7 where 7 is confirmed shows the tip and leaves 5
                // pending.
                boolean status = getStatusTrue("1", ids);
                if (status) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的记录中包含已确认的记录，请重新选择。", "RecWarnBillList_2", "fi-cas-formplugin"));
                    return;
                }

                if (ids.size() > 0) {
                    String stateSql = "update t_cas_recwarnresult set fstatus=1 where fid in " + StringUtils.setToString(ids);
                    // The route comes from the cas_recwarnresult entity metadata, so the raw
                    // update runs against the database that holds that entity's table.
                    route = new DBRoute(MetadataServiceHelper.getDataEntityType("cas_recwarnresult").getDBRouteKey());
                    DB.execute(route, stateSql, new Object[0]);
                    // The creater filter is set again before refreshing so that the reloaded list
                    // stays limited to the current user.
                    billList.setFilter(new QFilter("creater", "=", CasHelper.getCurrentUser()));
                    billList.refreshData();
                }
                break;
            case "itemcancel":
                size = selectedRows.size();
                if (size == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecWarnBillList_0", "fi-cas-formplugin"));
                    return;
                }

                ids = new HashSet(size);
                iterator = selectedRows.iterator();

                while(iterator.hasNext()) {
                    selRow = (ListSelectedRow)iterator.next();
                    ids.add(selRow.getPrimaryKeyValue() == null ? 0L : Long.parseLong(selRow.getPrimaryKeyValue().toString()));
                }

                // This mirrors the confirm path: cancel is refused if any selected record is still
                // pending (status "0"), so only confirmed records are moved back to 0.
                boolean statusCancel = getStatusTrue("0", ids);
                if (statusCancel) {
                    this.getView().showTipNotification(ResManager.loadKDString("已选择的记录中包含待确认的记录，请重新选择。", "RecWarnBillList_3", "fi-cas-formplugin"));
                    return;
                }

                if (ids.size() > 0) {
                    String stateSql = "update t_cas_recwarnresult set fstatus=0 where fid in " + StringUtils.setToString(ids);
                    route = new DBRoute(MetadataServiceHelper.getDataEntityType("cas_recwarnresult").getDBRouteKey());
                    DB.execute(route, stateSql, new Object[0]);
                    billList.setFilter(new QFilter("creater", "=", CasHelper.getCurrentUser()));
                    billList.refreshData();
                }
        }

    }

    /**
     * Returns true as soon as one record among ids has status equal to isOk; callers pass "1" or
     * "0".
     */
    public static boolean getStatusTrue(String isOk, Set<Long> ids) {
        return QueryServiceHelper.exists("cas_recwarnresult", new QFilter[]{new QFilter("status", "=", isOk), new QFilter("id", "in", ids)});
    }
}

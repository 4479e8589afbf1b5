package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Small pieces shared by the cash plug-ins: how a list was opened (as a tracking view, from the
 * control centre), the change bills of payment bills, and the refund (charge-back) reason dialog.
 */
public class CasPluginHelper {

    /** Change bills of payment information: sourcetype and sourceid name the bill they change. */
    private static final String CHANGE_BILL = "cas_paychgbill";
    /** The dialog asking why a payment was refunded; it returns billid and reason. */
    private static final String CHARGE_BACK_FORM = "cas_chargeback";

    /** Whether the view was opened to track bills (custom parameter isTrack). */
    public static boolean isTrack(FormShowParameter parameter) {
        Object isTrack = parameter == null ? null : parameter.getCustomParam("isTrack");
        return isTrack != null && Boolean.parseBoolean(String.valueOf(isTrack));
    }

    /**
     * Whether the view was opened from the control centre, which passes the organisations the user
     * may handle (custom parameter authOrgIds) along with the bill and payment status to show.
     */
    public static boolean isFromControlCenter(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        return parameter != null && parameter.getCustomParam("authOrgIds") != null;
    }

    /** Shows the change bills made for the bills selected in the list; tells the user when there are none. */
    public static void trackdownChgBill(IListView view) {
        Object[] ids = view.getSelectedRows().getPrimaryKeyValues();
        List<Object> changeIds = new ArrayList<>();
        if (ids.length > 0) {
            for (DynamicObject row : QueryServiceHelper.query(CHANGE_BILL, "id", new QFilter[]{
                    new QFilter("sourcetype", "=", view.getBillFormId()), new QFilter("sourceid", "in", ids)})) {
                changeIds.add(row.getLong("id"));
            }
        }
        if (changeIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所选单据没有变更单。", "CasPluginHelper_0", "fi-cas-helper", new Object[0]));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(CHANGE_BILL);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("isTrack", Boolean.TRUE);
        parameter.getListFilterParameter().setFilter(new QFilter("id", "in", changeIds));
        view.showForm(parameter);
    }

    /** Opens the refund reason dialog for the bill; its answer comes back to the plug-in under the action id. */
    public static void chargeBack(AbstractFormPlugin plugin, IFormView view, Object billId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CHARGE_BACK_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billid", billId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }
}

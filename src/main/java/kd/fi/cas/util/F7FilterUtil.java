package kd.fi.cas.util;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Filters for the pickers (F7) of the cash-management forms.
 */
public class F7FilterUtil {

    /**
     * Limits an organisation picker to the enabled accounting organisations on which the current
     * user holds the permission item of the entity in the app, and to the extra filter when one
     * is given; gives the picker's list parameter.
     */
    public static ListShowParameter accountingOrgF7QFilter(BeforeF7SelectEvent event, String appId, String entityId,
            String permItemId, QFilter extraFilter) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        QFilter filter = new QFilter("fisaccounting", "=", Boolean.TRUE).and(new QFilter("enable", "=", Boolean.TRUE));
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityId, permItemId);
        if (!perm.hasAllOrgPerm()) {
            filter.and(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        if (extraFilter != null) {
            filter.and(extraFilter);
        }
        showParameter.getListFilterParameter().setFilter(filter);
        return showParameter;
    }
}

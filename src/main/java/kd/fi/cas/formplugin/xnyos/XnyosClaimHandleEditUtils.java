package kd.fi.cas.formplugin.xnyos;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * Core-bill pickers of claim handling that also work for organisations whose documents live in
 * another tenant: for those the group cooperation picker ("cas_xnyos_billlist") is opened with the
 * bill type, organisation and tenant, and its answer is taken whatever action id it closes with.
 */
public class XnyosClaimHandleEditUtils {

    /** Form id of the group cooperation picker. */
    public static final String XNYOS_PICKER = "cas_xnyos_billlist";

    /**
     * The picker of bills of the given list form for the organisation: the form's own list, or
     * for a multi-tenant organisation the group cooperation picker.
     */
    public static ListShowParameter createListShowParam(AbstractFormPlugin plugin, boolean isMultiTenant, String showFormId,
                                                        Long orgId, boolean isLookUp) {
        ListShowParameter lsp;
        if (isMultiTenant) {
            lsp = new ListShowParameter();
            lsp.setFormId(XNYOS_PICKER);
            lsp.setBillFormId(showFormId);
            lsp.setCustomParam("xnyos_formid", showFormId);
            lsp.setCustomParam("xnyos_orgid", orgId);
            lsp.setCustomParam("xnyos_tenant", SystemParameterHelper.getCASParamByOrgIds(orgId, "xnyos_tenant"));
        } else {
            lsp = ShowFormHelper.createShowListForm(showFormId, false, 2);
        }
        lsp.setLookUp(isLookUp);
        return lsp;
    }

    /**
     * The close callback of the picker. For the group cooperation picker the expected action id
     * is kept in the page cache under "cach_callback", so the answer is accepted whatever id the
     * picker closes with.
     */
    public static CloseCallBack createCloseCallBack(AbstractFormPlugin plugin, String coreBillType, boolean isMultiTenant,
                                                    ListShowParameter lsp, String actionId) {
        if (isMultiTenant) {
            plugin.getPageCache().put("cach_callback", actionId);
            lsp.setCustomParam("xnyos_corebilltype", coreBillType);
            return new CloseCallBack(plugin, "xnyos_" + actionId);
        }
        return new CloseCallBack(plugin, actionId);
    }
}

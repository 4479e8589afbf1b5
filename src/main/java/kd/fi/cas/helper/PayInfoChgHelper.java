package kd.fi.cas.helper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Payment information changes (cas_paychgbill) of paid bills.
 */
public class PayInfoChgHelper {
    private static final String CHANGE_ENTITY = "cas_paychgbill";

    /**
     * Records a change of the first selected bill that someone else is to make: option "B" hands
     * it to the creator of the chosen upstream bill, option "C" to the chosen user. The change bill
     * is saved (status saved) with its source, change type (recchg for a payee change, paychg for
     * a payment change), cause, chosen entries and the user who is to make it, and the list says
     * who was notified.
     */
    public static void saveChangeChg(IListView view, String btnGroup, Map<String, Object> data) {
        ListSelectedRowCollection rows = view.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要变更的单据。", "PayInfoChgHelper_0", "fi-cas-business", new Object[0]));
            return;
        }
        Object handler = "B".equals(btnGroup) ? data.get("creator") : data.get("userField");
        Object handlerId = handler instanceof DynamicObject ? ((DynamicObject) handler).getPkValue() : handler;
        if (handlerId == null) {
            view.showTipNotification(ResManager.loadKDString("请选择一人进行通知。", "PayInfoChgHelper_1", "fi-cas-business", new Object[0]));
            return;
        }
        String sourceType = (String) data.get("sourceType");
        Object sourceId = rows.get(0).getPrimaryKeyValue();
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, sourceType);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(handlerId, "bos_user");

        DynamicObject change = BusinessDataServiceHelper.newDynamicObject(CHANGE_ENTITY);
        change.set("org", source.getDynamicObject("org"));
        change.set("sourcetype", sourceType);
        change.set("sourceid", sourceId);
        change.set("sourcebillno", source.getString("billno"));
        change.set("chgtype", "recAction".equals(data.get("sourceAction")) ? "recchg" : "paychg");
        change.set("changecause", data.get("changeCause"));
        change.set("selectentryrows", data.get("selectEntryRows") == null ? null : JSON.toJSONString(data.get("selectEntryRows")));
        change.set("handler", user);
        change.set("billstatus", BillStatusEnum.SAVE.getValue());
        SaveServiceHelper.save(new DynamicObject[]{change});
        view.showSuccessNotification(String.format(ResManager.loadKDString("已通知%s进行变更。", "PayInfoChgHelper_2",
                "fi-cas-business", new Object[0]), user == null ? handlerId : user.getString("name")));
    }
}

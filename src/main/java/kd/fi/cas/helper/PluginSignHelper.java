package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Signing of bill operations started from a toolbar: the click is held back, the user signs the
 * numbers of the selected bills, and the operation then runs with the signature in its option
 * (variables "signdata" and "signature").
 */
public class PluginSignHelper {
    private static final String KEY_OPERATION = "cas_sign_operation";
    private static final String KEY_DATA = "cas_sign_data";

    /**
     * Holds the operation of the click back and asks the host for the user's signature of the
     * bills; signCallBack runs the operation once the listener receives it.
     */
    public static void signOperate(BeforeItemClickEvent evt, SignCallbackLisenter listener, Object[] pks, IFormView view,
            String entityName, boolean isList) {
        evt.setCancel(true);
        String signData = buildSignData(entityName, pks);
        IPageCache cache = view.getPageCache();
        cache.put(KEY_OPERATION, evt.getOperationKey());
        cache.put(KEY_DATA, signData);
        view.startSign(signData, listener);
    }

    /**
     * Runs the held operation with the signature when it signs the bills that were asked for, and
     * refreshes the list when the operation was started from one.
     */
    public static void signCallBack(SignCallbackEvent evt, IFormView view, boolean isList) {
        IPageCache cache = view.getPageCache();
        String operation = cache.get(KEY_OPERATION);
        String signData = cache.get(KEY_DATA);
        cache.remove(KEY_OPERATION);
        cache.remove(KEY_DATA);
        if (operation == null) {
            return;
        }
        String signature = evt.getSignature();
        if (signature == null || signature.isEmpty() || !signData.equals(evt.getSignData())) {
            view.showErrorNotification(ResManager.loadKDString("签名失败，未执行操作。", "PluginSignHelper_0",
                    "fi-cas-formplugin", new Object[0]));
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("signdata", evt.getSignData());
        option.setVariableValue("signature", signature);
        view.invokeOperation(operation, option);
        if (isList && view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }

    /** The bill numbers of the bills in id order, one per line, after the entity key. */
    private static String buildSignData(String entityName, Object[] pks) {
        List<String> lines = new ArrayList<>(pks.length + 1);
        lines.add(entityName);
        for (DynamicObject bill : QueryServiceHelper.query(entityName, "id,billno",
                new QFilter[]{new QFilter("id", "in", pks)}, "id")) {
            lines.add(bill.getString("billno"));
        }
        return String.join("\n", lines);
    }
}

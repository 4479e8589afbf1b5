package kd.fi.cas.formplugin.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Warnings of a submit check on a bill list: the warnings are shown for confirmation (callback
 * "CONFIRM_WARING_MSG"), the bills that only had warnings are kept in the page cache, and on the
 * user's yes they are submitted with the warnings ignored (option "ignorewarn").
 */
public class WarningMsgHelper {

    /** Page-cache key of the ids of the bills waiting for the confirmation. */
    private static final String CACHE_WARN_PKS = "warning_msg_pks";

    /**
     * Shows the warnings with their bill numbers and keeps the bills whose only problems are
     * warnings (bills with an error are left out).
     */
    public static void showWarningMsg(List<OperateErrorInfo> errorInfos, Map<Object, String> billNos, IPageCache pageCache,
                                      IFormView view, AbstractFormPlugin plugin) {
        Set<Object> errorPks = new LinkedHashSet<>();
        Set<Object> warnPks = new LinkedHashSet<>();
        List<String> lines = new ArrayList<>();
        for (OperateErrorInfo info : errorInfos) {
            if (info.getLevel() == ErrorLevel.Warning) {
                warnPks.add(info.getPkValue());
                String billNo = billNos == null ? null : billNos.get(info.getPkValue());
                lines.add(billNo == null ? info.getMessage() : billNo + ": " + info.getMessage());
            } else {
                errorPks.add(info.getPkValue());
            }
        }
        Set<Object> pks = new LinkedHashSet<>();
        if (billNos != null) {
            pks.addAll(billNos.keySet());
        }
        pks.addAll(warnPks);
        pks.removeAll(errorPks);
        pageCache.put(CACHE_WARN_PKS, JSON.toJSONString(new ArrayList<>(pks)));
        view.showConfirm(ResManager.loadKDString("存在以下警告信息，是否继续提交？", "WarningMsgHelper_0", "fi-cas-formplugin"),
                String.join("\r\n", lines), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_WARING_MSG", plugin));
    }

    /** On yes submits the kept bills of the entity ignoring the warnings, then refreshes the list. */
    public static void showWarningMsgConfirmCallBack(IPageCache pageCache, IFormView view, String entityName, MessageBoxResult result) {
        String cached = pageCache.get(CACHE_WARN_PKS);
        pageCache.remove(CACHE_WARN_PKS);
        if (!MessageBoxResult.Yes.equals(result) || cached == null || cached.isEmpty()) {
            return;
        }
        Object[] pks = JSON.parseArray(cached).stream()
                .map(pk -> pk instanceof Number ? (Object) ((Number) pk).longValue() : pk).toArray();
        if (pks.length == 0) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", "true");
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entityName, pks, option);
        if (submitResult.isSuccess()) {
            view.showSuccessNotification(ResManager.loadKDString("提交成功。", "WarningMsgHelper_1", "fi-cas-formplugin"));
        } else {
            view.showErrorNotification(submitResult.getMessage());
        }
        view.invokeOperation("refresh");
    }
}

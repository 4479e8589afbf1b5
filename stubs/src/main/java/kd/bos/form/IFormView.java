/*
 * Stand-in for the host platform: an open form as its plug-ins see it.
 */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    /** The open view of a page, by its page id, or null. */
    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    /** A service of the view (its client proxy), or null. */
    <T> T getService(Class<T> type);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, List<String> details, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showLoading(LocaleString text);

    void hideLoading();

    void download(String url);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Enables or disables fields on one row of their entry. */
    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Asks the person to sign the data; the listener's signCallback gets the signature. */
    void startSign(String signData, SignCallbackLisenter listener);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);
}

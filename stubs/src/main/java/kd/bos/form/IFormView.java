/*
 * Stand-in for the host platform: an open form as its plug-ins see it.
 */
package kd.bos.form;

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

    IPageCache getPageCache();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    OperationResult invokeOperation(String operationKey);
}

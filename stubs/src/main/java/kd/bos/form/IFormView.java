// Stand-in for the host platform's IFormView: a shown form; every change to the screen is a line of its log.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IPageCache getPageCache();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void showOperationResult(OperationResult result);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String key);

    OperationResult invokeOperation(String key, OperateOption option);

    void sendFormAction(IFormView view);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void download(String url);

    void setFormTitle(kd.bos.dataentity.entity.LocaleString title);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames, String customValue);

    void setReturnData(Object returnData);
    void showMessage(String message, String detail, MessageTypes type);

    /** Registers controls built at runtime, so getControl and events find them by key. */
    void createControlIndex(java.util.List<Control> controls);

    <T> T getService(Class<T> type);
}

// Platform stand-in: the view of an open form, as its plugins see it.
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

    String getFormId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    /** The root control of the form, holding its controls. */
    Control getRootControl();

    /** Creates the controls of the keys (controls added to the form by its plugins). */
    void addCustomControls(String... keys);

    /** Registers controls a plugin built, so that they are got by their keys. */
    void createControlIndex(List<? extends Control> controls);

    /** Changes the metadata of a control on the client. */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    IClientViewProxy getClientProxy();

    IFormView getParentView();

    IFormView getView(String pageId);

    /** The open view of the page, without running its plugins. */
    IFormView getViewNoPlugin(String pageId);

    /** The main view: the first form of the chain of forms that opened this one. */
    IFormView getMainView();

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showMessage(String msg, MessageTypes type, ConfirmCallBackListener listener);

    void showOperationResult(OperationResult result);

    void showFieldTips(List<FieldTip> fieldTips);

    void showLoading(LocaleString text);

    void hideLoading();

    void setFormTitle(LocaleString title);

    void showErrMessage(String msg, String detail);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int delay);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int delay);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        Map<Integer, String> btnNameMaps);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
        Map<Integer, String> btnNameMaps, String customVaule);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    Object getReturnData();

    void close();

    void cacheParentView();

    /** Keeps the show parameter (changed by a plugin) for the later requests of the page. */
    void cacheFormShowParameter();

    /** Asks the client to call back (clientCallBack) with the name. */
    void addClientCallBack(String name);

    /** Sends a command to the client. */
    void executeClientCommand(String command, Object... args);

    void setMustInput(boolean mustInput, String key);

    void sendFormAction(IFormView view);

    void download(String url);

    void openUrl(String url);
}

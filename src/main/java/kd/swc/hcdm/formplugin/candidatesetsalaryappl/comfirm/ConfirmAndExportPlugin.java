/*
 * Shows a confirmation dialog whose three labels and optional export button are driven by custom
 * parameters from the opening form. Clicking OK or Cancel returns true or false to that parent and
 * closes the dialog. Clicking export reads a serialized id list from this page's cache and opens
 * the export progress form modally, passing the same serialized string on. That string goes under
 * the shared "ids" key, which RefreshOnbrdExportingPlugin reads back.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl.comfirm;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class ConfirmAndExportPlugin extends AbstractFormPlugin {

    /**
     * Control keys on this form; BTN_CANEL is the cancel button key and must keep this spelling to
     * match the form's controls.
     */
    private static final String BTN_EXPORT = "btnexport";
    private static final String BTN_CANEL = "btncanel";
    private static final String BTN_OK = "btnok";
    private static final String LABELAP_LEFTUP = "labelap_leftup";
    private static final String LABELAP_LEFTDOWN = "labelap_leftdown";
    private static final String LABELAP_CENTER = "labelap_center";

    /**
     * Custom parameter keys the opening form sets; PARAKEY_IDS is also the page cache key used by
     * showExporting and the parameter key the export form reads.
     */
    public static final String PARAKEY_IDS = "ids";
    public static final String PARAKEY_LEFTUPCONTENT = "leftUpContent";
    public static final String PARAKEY_LEFTDOWNCONTENT = "leftDownContent";
    public static final String PARAKEY_CENTERCONTENT = "centerContent";
    public static final String PARAKEY_ISNEEDEXPORT = "isNeedExport";



    @Override
    public void initialize() {
        // Registering these keys is what routes clicks on the three buttons to click().
        this.addClickListeners(BTN_EXPORT,BTN_CANEL,BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Labels and the export button are set once here, when the dialog's data is created, from
        // the parameters it was opened with.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String isNeedExport = (String)parameter.getCustomParam(PARAKEY_ISNEEDEXPORT);
        // Only the exact string "1" keeps export available; a missing parameter, "0" or any other
        // value hides it.
        if(!StringUtils.equals(isNeedExport,"1") ){
            // The export button key and the two keys built from it by suffix are hidden together,
            // so all three must exist on the form.
            this.getView().setVisible(Boolean.FALSE,BTN_EXPORT+"11", BTN_EXPORT, BTN_EXPORT+"1");
        }
        // Each label is shown with its text when its parameter is non-empty and hidden otherwise,
        // so any of them can be left out independently.
        setlabel(parameter, PARAKEY_CENTERCONTENT, LABELAP_CENTER);
        setlabel(parameter, PARAKEY_LEFTUPCONTENT, LABELAP_LEFTUP);
        setlabel(parameter, PARAKEY_LEFTDOWNCONTENT, LABELAP_LEFTDOWN);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatch is by control key; keys other than the three buttons are ignored.
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case BTN_EXPORT:
                showExporting();
                break;
            case BTN_CANEL:
                returnTureToParent(Boolean.FALSE);
                break;
            case BTN_OK:
                returnTureToParent(Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    /**
     * The parent receives the Boolean through returnDataToParent before the dialog closes, so its
     * close callback can tell OK (true) from Cancel (false).
     */
    private void returnTureToParent(Boolean isOk){
        IFormView view = getView();
        view.returnDataToParent(isOk);
        view.close();
    }

    private void showExporting() {
        // 获取参数
        IPageCache pageCache = getPageCache();
        // The ids come from this page's own cache, not from the show parameters; if nothing stored
        // them there the user only gets a "no data" tip.
        String idStr = pageCache.get(ConfirmAndExportPlugin.PARAKEY_IDS);
        if (StringUtils.isEmpty(idStr)) {
            getView().showTipNotification(ResManager.loadKDString("无数据下载。", "RefreshOnbrdExportingPlugin_1", "swc-hcdm-formplugin"));
            return;
        }

        // The list is deserialized only to check it has at least one element; an empty list gives
        // the same tip as a missing string.
        List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(idStr);
        if (CollectionUtils.isEmpty(ids)) {
            getView().showTipNotification(ResManager.loadKDString("无数据下载。", "RefreshOnbrdExportingPlugin_1", "swc-hcdm-formplugin"));
            return;
        }

        // 跳转到导出页面
        IFormView view = getView();
        // Opens the export progress form as a modal child of this dialog.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("hcdm_refreshonbrdexport");
        // The still-serialized Base64 string is forwarded as is, and the export form deserializes
        // it itself.
        parameter.setCustomParam(PARAKEY_IDS, idStr);
        view.showForm(parameter);
    }

    /**
     * Despite the local variable name, this serves any label: parakey picks the parameter and
     * labelKey the Label control to fill or hide.
     */
    private void  setlabel(FormShowParameter parameter,String parakey,String labelKey){
        String centerContent = (String)parameter.getCustomParam(parakey);
        if(StringUtils.isEmpty(centerContent)){
            this.getView().setVisible(Boolean.FALSE,labelKey);
        }else{
            Label label = (Label)this.getControl(labelKey);
            label.setText(centerContent);
        }

    }
}

// Outside module stand-in: the base of the export of a dynamic entry: counts the rows, confirms, opens the progress form.
package kd.swc.hsbp.formplugin.export;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of the export of a dynamic entry: the operation {@value #OP_EXPORT_ALL} counts the rows of the entry
 * (custom parameter "EXPORT_ENTRYKEY", default "entryentity"), asks the user to confirm and opens the export
 * progress form ({@value #PROGRESS_FORM}) that writes the file.
 */
public class SWCExportDynamicEntryPlugin extends AbstractFormPlugin {
    public static final String OP_EXPORT_ALL = "export_alldata";
    public static final String PROGRESS_FORM = "hsbp_exportprogress";
    private static final String CONFIRM_EXPORT_ALL = "confirm_export_all";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!OP_EXPORT_ALL.equals(args.getOperateKey())) {
            return;
        }
        IFormView view = this.getView();
        String entryKey = view.getFormShowParameter().getCustomParam("EXPORT_ENTRYKEY");
        entryKey = entryKey == null || entryKey.isEmpty() ? "entryentity" : entryKey;
        view.getPageCache().put("EXPORT_ENTRYKEY", entryKey);
        int rowCount = getEntryRowCount(view, entryKey);
        view.getPageCache().put("EXPORT_TOTAL", String.valueOf(rowCount));
        if (rowCount == 0) {
            view.showTipNotification(getNoDataMsg());
        } else {
            view.showConfirm(getExportConfirmMsg(rowCount), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_EXPORT_ALL, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (CONFIRM_EXPORT_ALL.equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            this.getView().showForm(createExportProgress(this.getView().getPageId()));
        }
    }

    /** The rows to export: the rows of the entry in the model. */
    public int getEntryRowCount(IFormView gridView, String entryKey) {
        return gridView.getModel().getEntryRowCount(entryKey);
    }

    protected String getNoDataMsg() {
        return ResManager.loadKDString("没有可导出的数据。", "SWCExportDynamicEntryPlugin_0", "swc-hsbp-formplugin");
    }

    protected String getExportConfirmMsg(int rowCount) {
        return String.format(ResManager.loadKDString("将导出%s行数据，是否继续？", "SWCExportDynamicEntryPlugin_1", "swc-hsbp-formplugin"), rowCount);
    }

    /** The progress form of the export of the entry of a page. */
    protected FormShowParameter createExportProgress(String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("CUSTOM_PARAM_PAGEID", pageId);
        parameter.setCustomParam("EXPORT_ENTRYKEY", this.getView().getPageCache().get("EXPORT_ENTRYKEY"));
        parameter.setCustomParam("EXPORT_TOTAL", this.getView().getPageCache().get("EXPORT_TOTAL"));
        return parameter;
    }
}

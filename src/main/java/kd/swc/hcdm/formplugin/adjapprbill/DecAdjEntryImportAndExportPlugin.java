/*
 * Handles the import and export operations on the adjustment approval bill's detail entry. Import
 * opens a modal import-start form seeded with header values from the bill, and when that form
 * closes the bill is refreshed if a finish mark is present on this view's show parameters. Export
 * is split across two callbacks: afterDoOperation stops on an empty entry, puts the grid row count
 * in the page cache and asks for confirmation, then confirmCallBack checks permissions and opens
 * the export configuration form with that count. The page cache entry is the only state shared
 * between the two export steps.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hcdm.formplugin.adjapprbill.entryimport.AdjBillEntryImportStartEdit;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 定调薪调薪单导入导出插件
 */
public class DecAdjEntryImportAndExportPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(DecAdjEntryImportAndExportPlugin.class);
    /**
     * Callback id that confirmCallBack matches; the export branch builds its listener with the
     * same literal, so both must change together.
     */
    private static final String CONFIRM_EXPORT = "confirm_exprot";
    /**
     * Page cache key that carries the entry total from the export operation to the confirm
     * callback; the export branch writes it with the same literal.
     */
    private static final String EXPORT_TOTAL = "EXPORT_TOTAL";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter importShowParameter;
        switch (operateKey) {
            case "donothing_import":
                importShowParameter = this.initShowParameter();
                this.getView().showForm(importShowParameter);
                break;
            case "donothing_export":
                IFormView view = this.getView();
                // The empty check uses the model's entry row count, so a bill with no detail rows
                // gets a tip and never reaches the confirm dialog.
                int rowCount = view.getModel().getEntryRowCount("adjapprdetailentry");
                if (rowCount == 0) {
                    getView().showTipNotification(
                        ResManager.loadKDString("暂无数据可以导出。", "DecAdjEntryImportAndExportPlugin_4",
                            "swc-hcdm-formplugin", new Object[0]));
                    return;
                }
                IPageCache pageCache = this.getView().getPageCache();
                // The primary key is cast to Long and used only for the log line.
                Long adjApprBillId = (Long) view.getModel().getDataEntity().getPkValue();
                logger.info(" adjApprBillId is:{}", adjApprBillId);
                //获取分录序列表
                DecAdjApprEntryGrid entryGrid = (DecAdjApprEntryGrid) this.getControl("adjapprdetailentry");
                // The stored total comes from the grid control rather than the model count checked
                // above, and it is stored as a string because the page cache holds strings.
                pageCache.put("EXPORT_TOTAL", String.valueOf(entryGrid.getRowCount()));
                // Ties the OK/Cancel dialog to this plugin, so the user's choice arrives in
                // confirmCallBack under this id.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm_exprot", this);
                view.showConfirm(ResManager.loadKDString("本次将导出全部数据，点击“确定”开始执行。", "DecAdjEntryImportAndExportPlugin_3",
                    "swc-hcdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the modal import-start form from the current bill header. Country, salary adjustment
     * reason, currency, exchange table and org are dereferenced without a null check, so they must
     * be filled in before import. Bill id, country id and field config id are sent as strings,
     * while currency, exchange table, org ids and both dates are sent as their raw Long and Date
     * values, so the receiving plugin must read each one with the matching type.
     */
    private FormShowParameter initShowParameter() {
        FormShowParameter importShowParameter = new FormShowParameter();
        IDataModel model = this.getView().getModel();
        String billno = (String) model.getValue("billno");
        Long billid = (Long) model.getDataEntity().getPkValue();
        Long countryId = ((DynamicObject) model.getValue("country")).getLong("id");
        String salaryadjrsnType = (String) ((DynamicObject) model.getValue("salaryadjrsn")).get("attributiontype");
        Long currencyId = ((DynamicObject) model.getValue("currency")).getLong("id");
        Date effectivedate = (Date) model.getValue("effectivedate");
        Date exchangeratedate = (Date) model.getValue("exchangeratedate");
        Long exctableId = ((DynamicObject) model.getValue("exctable")).getLong("id");
        Long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
        String orgName = ((DynamicObject) model.getValue("org")).getString("name");
        Long adjFieldCfgId = null;
        // Field config is the one optional reference; when it is unset the parameter is sent as an
        // empty string, not null.
        if (ObjectUtils.isNotEmpty(model.getValue("adjfieldcfg"))) {
            adjFieldCfgId = ((DynamicObject) model.getValue("adjfieldcfg")).getLong("id");
        }
        importShowParameter.setCustomParam("entrykey", "adjapprdetailentry");
        // Passes this page's id so the import form can address the bill view it was opened from.
        importShowParameter.setCustomParam("entryview", this.getView().getPageId());
        importShowParameter.setCustomParam("billno", billno);
        importShowParameter.setCustomParam("billid", String.valueOf(billid));
        importShowParameter.setCustomParam("countryId", String.valueOf(countryId));
        importShowParameter.setCustomParam("salaryadjrsnType", salaryadjrsnType);
        importShowParameter.setCustomParam("currencyId", currencyId);
        importShowParameter.setCustomParam("effectivedate", effectivedate);
        importShowParameter.setCustomParam("exchangeratedate", exchangeratedate);
        importShowParameter.setCustomParam("exctableId", exctableId);
        importShowParameter.setCustomParam("orgId", orgId);
        importShowParameter.setCustomParam("orgName", orgName);
        importShowParameter.setCustomParam("adjFieldCfgId",
            adjFieldCfgId == null ? "" : String.valueOf(adjFieldCfgId));
        // The action id here is the one closedCallBack matches before it refreshes.
        importShowParameter.setCloseCallBack(new CloseCallBack(DecAdjEntryImportAndExportPlugin.this,
            "ImportStartCloseCallBack"));
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter.setFormId("hcdm_entryimportstart");
        importShowParameter.addCustPlugin(AdjBillEntryImportStartEdit.class.getName());
        return importShowParameter;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only the OK result of the export dialog continues; Cancel or any other callback id does
        // nothing.
        if (CONFIRM_EXPORT.equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            // The permission check runs before any export form is opened.
            SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(getView(), true);
            //组织导出插件
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsbp_exportentryconfig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("pageid", this.getView().getPageId());
            // Forwards the total saved by the export operation; it is read back from the page
            // cache by key.
            showParameter.setCustomParam("EXPORT_TOTAL", this.getView().getPageCache().get(EXPORT_TOTAL));
            showParameter.setCustomParam("entrykey", "adjapprdetailentry");
            //指定为true，导出时会取页面数据
            showParameter.setCustomParam("CUSTOM_PARAM_FETCH_DATA", "true");
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // 关闭后刷新数据
        if ("ImportStartCloseCallBack".equals(event.getActionId()) && getView().getFormShowParameter()
            .getCustomParam("cache_key_import_finish_mark") != null) {
            this.getView().invokeOperation("refresh");
            this.getView().getFormShowParameter().setCustomParam("cache_key_import_finish_mark", null);
        }
    }

}

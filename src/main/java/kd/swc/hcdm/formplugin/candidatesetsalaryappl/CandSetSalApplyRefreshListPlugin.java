/*
 * List-side counterpart of the refresh confirmation. It cancels refreshonbrd unless the
 * afterconfirm option is "1" and opens a modal confirm form showing how many rows are selected.
 * The selected primary keys reach that form through a page cache keyed by the form's page id. When
 * the modal closes returning true, invokeRefreshOnbrd runs the operation again with afterconfirm
 * "1", so it passes beforeDoOperation. A successful run then refreshes the list. confirmCallBack
 * reaches the same rerun path on a Yes answer to a message box whose callback id is
 * conform_refresh.
 */
package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 候选人定薪申请使用列表——刷新定薪信息list操作
 *
 */
public class CandSetSalApplyRefreshListPlugin extends AbstractListPlugin {

    private static final String CONFORM_REFRESH = "conform_refresh";
    private static final String PARA_AFTERCONFIRM = "afterconfirm";
    private static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        String afterConfirm = option.getVariableValue(PARA_AFTERCONFIRM, "0");
        // Unconfirmed calls are always cancelled, even when no row is selected; in that case
        // showConfirmForRefresh returns early and nothing happens.
        if (StringUtils.equals(operateKey, "refreshonbrd") && StringUtils.equals(afterConfirm, "0")) {
            args.setCancel(true);
            showConfirmForRefresh();
        }
    }

    private void showConfirmForRefresh() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        // The %s receives the selected row count, so three selected rows give "共选中3条记录…".
        String confirmMsg = ResManager.loadKDString("共选中%s条记录，更新后将会使用最新的入职信息刷新对应的定薪信息，确定更新？",
            "CandSetSalApplyRefreshListPlugin_0", "swc-hcdm-formplugin", new Object[0]);
        List<Long> ids =
            selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        IFormView view = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("hcdm_comfirmandexport");
        parameter.setCustomParam("centerContent",
            String.format(Locale.ROOT, confirmMsg, selectedRows.size()));
        // A flag read by the confirm form; the edit-form plugin does not set it.
        parameter.setCustomParam("isNeedExport", "1");
        parameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
        // The modal's page id is known before the form is shown, so the ids can be stored as
        // Base64-serialized data in the cache for that page, where the opened form can read them.
        String pageId = parameter.getPageId();
        PageCache pageCache = new PageCache(pageId);
        pageCache.put("ids", SerializationUtils.serializeToBase64(ids));
        view.showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Reloads the list after a successful refresh so the rows show the updated data.
        if (StringUtils.equals(operateKey, "refreshonbrd") && operationResult.isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes.equals(event.getResult()) && CONFORM_REFRESH.equals(event.getCallBackId())) {
            invokeRefreshOnbrd();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (CLOSECALLBACK_REFRESH.equals(actionId)) {
            Object returnData = event.getReturnData();
            // Only a true return reruns the operation; a null or false return closes without
            // action.
            if (null != returnData && (boolean)returnData) {
                invokeRefreshOnbrd();
            }
        }
    }

    private void invokeRefreshOnbrd() {
        // 标识已确认过，避免再次弹出确认框
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(PARA_AFTERCONFIRM, "1");
        this.getView().invokeOperation("refreshonbrd", operateOption);
    }
}

/*
 * Adds export of only the rows on the comparison grid's current page to the base dynamic-entry
 * export. On "export_curpagedata" it first resolves the entry key. It then works out the current
 * page's row range from the client grid state and the helper's total, caches the key, the count
 * and the range, and asks the user to confirm. A count of zero shows a tip instead. After
 * confirmation it runs a permission check on the main page, when one was passed, and opens the
 * progress form flagged as a current-page export carrying the cached range. createExportProgress
 * also marks the progress form to fetch its data through the helpers.
 */
package kd.swc.hcdm.formplugin.salarystandard.view;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.swc.hcdm.business.salarystandard.CartesianFetchDataHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandContrastGridViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.export.SWCExportDynamicEntryPlugin;

/**
 * @Description 薪酬标准查看导出动态分录插件
 */
public class StdViewExportDynamicEntryPlugin extends SWCExportDynamicEntryPlugin {

    /**
     * Callback id that links the confirmation dialog to confirmCallBack.
     */
    private static final String CONFIRM_EXPORT_CUR = "confirm_exprot_cur";

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if ("export_curpagedata".equals(operateKey)) {
            IFormView view = this.getView();
            String entryKey = (String)view.getFormShowParameter().getCustomParam("EXPORT_ENTRYKEY");
            // Falls back to "entryentity" when the show parameter carries no EXPORT_ENTRYKEY.
            entryKey = SWCStringUtils.isEmpty(entryKey) ? "entryentity" : entryKey;
            getView().getPageCache().put("EXPORT_ENTRYKEY", entryKey);
            // 获取当前页数据行数
            int rowCount = getEntryCurPageRowCount(view, entryKey);
            // The cached EXPORT_TOTAL is this page's row count, not the grid's full total.
            getView().getPageCache().put("EXPORT_TOTAL", String.valueOf(rowCount));
            String noDataMsg = getNoDataMsg();
            // The count is also zero when the form id matches neither known grid form, because the
            // total then stays 0.
            if (rowCount == 0) {
                this.getView().showTipNotification(noDataMsg);
            } else {
                String msg = getExportConfirmMsg(rowCount);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_EXPORT_CUR, this);
                view.showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }

    }

    /**
     * 获取用户确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // 回调标识
        String actionId = event.getCallBackId();

        // 检查回调参数
        if (CONFIRM_EXPORT_CUR.equals(actionId) && MessageBoxResult.Yes.equals(event.getResult())) {
            Object mainPageId = getView().getFormShowParameter().getCustomParam("main_page");
            // The permission check runs against the main page view before the progress form is
            // shown; it is skipped without a main_page parameter.
            if (mainPageId != null) {
                SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(getView().getView((String) mainPageId), true);
            }
            FormShowParameter showParameter = createExportCurProgress(getView().getPageId());
            getView().showForm(showParameter);
        }
    }

    /**
     * Returns the number of rows on the current page and caches its start and end indexes.
     * Example: pageRows 50, currentPageIndex 3 and total 120 give startIndex 100 and endIndex
     * min(150, 120) = 120, so 20 is returned.
     */
    private int getEntryCurPageRowCount(IFormView gridView, String entryKey) {
        // 获取分录列表的最新状态
        IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState(entryKey);
        int total = 0;
        String mainPageId = (String)gridView.getFormShowParameter().getCustomParam("main_page");
        String formId = getView().getFormShowParameter().getFormId();
        if ("hcdm_contrastgrid".equals(formId)) {
            total = CartesianFetchDataHelper.getMaxTotalRow(getView(), mainPageId, gridView.getPageId());
        } else if ("hcdm_salstdcontrastview".equals(formId)) {
            total = SalaryStandContrastGridViewHelper.getMaxTotalRow(getView(), mainPageId, gridView.getPageId());
        }
        // Returns before the indexes are computed, so the index keys in the cache keep their
        // earlier values.
        if (total == 0) {
            return  total;
        }
        Integer pageRows = entryState.getPageRows();
        Integer currentPageIndex = entryState.getCurrentPageIndex();
        // The page index is treated as 1-based, so page 1 starts at row 0.
        int startIndex = (currentPageIndex - 1) * pageRows;
        int endIndex = Math.min((startIndex + pageRows), total);
        this.getView().getPageCache().put("CUSTOM_PARAM_START_INDEX", String.valueOf(startIndex));
        this.getView().getPageCache().put("CUSTOM_PARAM_END_INDEX", String.valueOf(endIndex));
        return endIndex - startIndex;
    }

    /**
     * Total rows across all pages, capped at 1,000,000. For example, 1,200,000 becomes 1,000,000,
     * and an unknown form id gives 0.
     */
    public int getEntryRowCount(IFormView gridView, String entryKey) {
        String mainPageId = (String)gridView.getFormShowParameter().getCustomParam("main_page");
        String formId = getView().getFormShowParameter().getFormId();
        int total = 0;
        if ("hcdm_contrastgrid".equals(formId)) {
            total = CartesianFetchDataHelper.getMaxTotalRow(getView(), mainPageId, gridView.getPageId());
        } else if ("hcdm_salstdcontrastview".equals(formId)) {
            total = SalaryStandContrastGridViewHelper.getMaxTotalRow(getView(), mainPageId, gridView.getPageId());
        }
        // 100W限制
        if (total > 1000000) {
            total = 1000000;
        }
        return total;
    }

    /**
     * Builds on createExportProgress, so the fetch-data flag is set too. The indexes are read back
     * as strings from the cache that getEntryCurPageRowCount wrote.
     */
    private FormShowParameter createExportCurProgress(String pageId) {
        FormShowParameter exportProgress = createExportProgress(pageId);
        // 此页面标记为导出当前页
        exportProgress.setCustomParam("CUSTOM_PARAM_EXPORT_CURPAGE", "true");
        exportProgress.setCustomParam("CUSTOM_PARAM_START_INDEX", getView().getPageCache().get("CUSTOM_PARAM_START_INDEX"));
        exportProgress.setCustomParam("CUSTOM_PARAM_END_INDEX", getView().getPageCache().get("CUSTOM_PARAM_END_INDEX"));
        return exportProgress;
    }

    @Override
    protected FormShowParameter createExportProgress(String pageId) {
        FormShowParameter exportProgress = super.createExportProgress(pageId);
        // 标记导出数据通过取数获得
        exportProgress.setCustomParam("CUSTOM_PARAM_FETCH_DATA", "true");
        return exportProgress;
    }

}

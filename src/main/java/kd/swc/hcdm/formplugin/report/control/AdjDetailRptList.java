/*
 * Keeps a batch-loaded report's cached task result in line with the total batch count held in the
 * page cache, and makes Excel export wait until every batch has loaded. Paging and export both
 * read report_isLoadAll and report_totalBatch from the page cache. Once loading is complete, the
 * task result's batch count is overwritten with the total and the result is written back to the
 * report cache under the list key reportlistap. Export also sets an isExporting flag in the page
 * cache while it runs and clears it on both of its return paths.
 */
package kd.swc.hcdm.formplugin.report.control;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportBatchLoadInfo;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.swc.hcdm.business.report.AdjDetailRptHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class AdjDetailRptList extends ReportList {
    protected static final Log logger = LogFactory.getLog(AdjDetailRptList.class);


    @Override
    public void getVirtualData(int startIndex, int length) {

        // Syncs the batch count before the superclass reads rows, so paging over a fully loaded
        // report uses the final total.
        updateReportResultCache(getView());

        super.getVirtualData(startIndex, length);
    }

    /**
     * 等待报表数据全部加载完成后再导出
     */
    @Override
    public String exportExcel() {
        String pageId = this.view.getPageId();
        SWCPageCache pageCache = new SWCPageCache(this.view);
        Boolean isLoadAll = (Boolean) pageCache.get("report_isLoadAll", Boolean.class);
        // Set before waiting and reset to "0" on timeout and after export, so other readers of
        // this page cache can tell an export is running.
        pageCache.put("isExporting", "1");
        pageCache.saveChanges();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        AbstractReportListModel listModel = (AbstractReportListModel) this.getReportModel();
        ReportByBatchTaskResult reportTaskResult = (ReportByBatchTaskResult) listModel.getReportTaskResult();
        int count = 0;
        // Polls about once a second. The count is checked before each sleep, so the timeout fires
        // when count reaches 301, after roughly 301 seconds of waiting.
        while (null == isLoadAll || !isLoadAll) {
            // 超时，这里判断时间
            if (count > 300) {
                // 提示错误
                this.getView().showErrorNotification(
                        ResManager.loadKDString("报表查询超时，请联系管理员查看日志。", "SalaryDetailFormRpt_5", "swc-hsas-formplugin"));
                pageCache.put("isExporting", "0");
                pageCache.saveChanges();
                return "";
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.info("SalaryRptList exportExcel error :{}", e);
            }
            if (null == isLoadAll || !isLoadAll) {
                // A fresh cache object is read on each pass so the loop can see the load flag
                // change while it waits.
                pageCache = new SWCPageCache(pageId);
                isLoadAll = (Boolean) pageCache.get("report_isLoadAll", Boolean.class);
            }
            // The task result may not exist yet when export starts, so it is fetched again on each
            // pass until it is available.
            if (reportTaskResult == null) {
                reportTaskResult = (ReportByBatchTaskResult) listModel.getReportTaskResult();
            }
            count++;
        }
        List<AbstractReportColumn> abstractReportColumns = reportTaskResult.getReportColumns();
        // Each concrete ReportColumn is passed to the helper before export; other column kinds are
        // left as they are.
        for (AbstractReportColumn reportColumn : abstractReportColumns) {
            if (reportColumn instanceof ReportColumn) {
                AdjDetailRptHelper.updateSalaryColumn((ReportColumn) reportColumn);
            }
        }
        Integer totalBatch = (Integer) pageCache.get("report_totalBatch", Integer.class);
        ReportBatchLoadInfo batchLoadInfo = reportTaskResult.getBatchLoadInfo();
        // The corrected result is written back only when the two counts differ.
        if (batchLoadInfo.getBatchCount() != totalBatch) {
            batchLoadInfo.setBatchCount(totalBatch);
            reportCache.setReportTaskResult(pageId, "reportlistap", reportTaskResult);
        }

        String exportExcel = super.exportExcel();
        pageCache.put("isExporting", "0");
        pageCache.saveChanges();
        return exportExcel;
    }

    /**
     * Does nothing until the page cache says all batches are loaded and the model holds a task
     * result. It then sets the result's batch count to report_totalBatch: a cached count of 3 with
     * a total of 5 becomes 5, and the result is stored again.
     */
    protected void updateReportResultCache(IFormView view) {

        SWCPageCache pageCache = new SWCPageCache(view);
        Boolean isLoadAll = (Boolean) pageCache.get("report_isLoadAll", Boolean.class);

        if (null == isLoadAll || !isLoadAll) {
            return;
        }
        String pageId = view.getPageId();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        AbstractReportListModel listModel = (AbstractReportListModel) this.getReportModel();
        ReportByBatchTaskResult reportTaskResult = (ReportByBatchTaskResult) listModel.getReportTaskResult();
        if (reportTaskResult == null){
            return;
        }

        Integer totalBatch = (Integer) pageCache.get("report_totalBatch", Integer.class);
        ReportBatchLoadInfo batchLoadInfo = reportTaskResult.getBatchLoadInfo();
        if (batchLoadInfo.getBatchCount() != totalBatch) {
            batchLoadInfo.setBatchCount(totalBatch);
            reportCache.setReportTaskResult(pageId, "reportlistap", reportTaskResult);
        }

    }


}

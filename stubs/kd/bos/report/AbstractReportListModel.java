// Platform stand-in: the model of a report list: the result of its last query, kept in the report cache.
package kd.bos.report;

import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportTaskResult;

/** Reads the list's query result from the report cache. */
public class AbstractReportListModel {
    private final String pageId;
    private final String listKey;

    public AbstractReportListModel(String pageId, String listKey) {
        this.pageId = pageId;
        this.listKey = listKey;
    }

    public ReportTaskResult getReportTaskResult() {
        return ReportCacheManager.getInstance().getCache().getReportTaskResult(pageId, listKey);
    }
}

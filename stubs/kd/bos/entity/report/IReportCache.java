// Platform stand-in: the cache of report results, per page and list.
package kd.bos.entity.report;

/** Report results by page id and list key. */
public interface IReportCache {
    void setReportTaskResult(String pageId, String listKey, ReportTaskResult result);

    ReportTaskResult getReportTaskResult(String pageId, String listKey);
}

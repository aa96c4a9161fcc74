// Platform stand-in: the result of a report loaded in batches.
package kd.bos.entity.report;

/** A report result with its batch information. */
public class ReportByBatchTaskResult extends ReportTaskResult {
    private final ReportBatchLoadInfo batchLoadInfo = new ReportBatchLoadInfo();

    public ReportBatchLoadInfo getBatchLoadInfo() {
        return batchLoadInfo;
    }
}

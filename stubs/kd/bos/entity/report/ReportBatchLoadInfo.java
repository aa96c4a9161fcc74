// Platform stand-in: how many batches a report's data is loaded in.
package kd.bos.entity.report;

import java.io.Serializable;

/** The number of batches. */
public class ReportBatchLoadInfo implements Serializable {
    private int batchCount;

    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }
}

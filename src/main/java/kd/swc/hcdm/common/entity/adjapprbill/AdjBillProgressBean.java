package kd.swc.hcdm.common.entity.adjapprbill;

import java.io.Serializable;
import java.util.Date;

/**
 * The progress of adding persons to an adjustment approval bill in the background: how many files in all, how many
 * saved, failed and waiting, the percentage, the number of detail rows, and when it started and ended.
 */
public class AdjBillProgressBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are plain counts with no checks. Nothing here keeps success + fail + wait equal to
     * total: for 10 files with 6 saved and 1 failed, wait should be 3.
     */
    private int total;

    private int success;

    private int fail;

    private int wait;

    /**
     * A percentage held as an int, so 6 of 10 done is 60. It is not computed from the counts here.
     */
    private int progress;

    /**
     * Counts detail rows, which may differ from the number of files.
     */
    private int otherTotal;

    /**
     * Both times stay null until set.
     */
    private Date startTime;

    private Date endTime;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getWait() {
        return wait;
    }

    public void setWait(int wait) {
        this.wait = wait;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getOtherTotal() {
        return otherTotal;
    }

    public void setOtherTotal(int otherTotal) {
        this.otherTotal = otherTotal;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}

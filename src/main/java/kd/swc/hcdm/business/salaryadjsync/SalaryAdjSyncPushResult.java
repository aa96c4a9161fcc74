package kd.swc.hcdm.business.salaryadjsync;

import java.io.Serializable;

/**
 * Result of pushing the sync data of an event: whether every detail was synced, its message, and the number of
 * details pushed.
 */
public class SalaryAdjSyncPushResult implements Serializable {

    private static final long serialVersionUID = -7016631248437018846L;

    private final boolean success;
    private final String msg;
    private final int dataSize;

    /**
     * Values are stored as given and never change; dataSize counts details pushed, so it can
     * exceed the details synced when success is false.
     */
    public SalaryAdjSyncPushResult(boolean success, String msg, int dataSize) {
        this.success = success;
        this.msg = msg;
        this.dataSize = dataSize;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * The number of sync details pushed.
     */
    public int dataSize() {
        return dataSize;
    }
}

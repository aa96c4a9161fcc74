package kd.swc.hcdm.business.salaryadjsync;

import java.io.Serializable;

/**
 * Result of generating the sync data of an event: whether it worked, its message, and the number of sync details
 * generated.
 */
public class SalaryAdjSyncGenResult implements Serializable {

    private static final long serialVersionUID = 3528418764019275391L;

    private final boolean success;
    private final String msg;
    private final int dataSize;

    /**
     * Both fields are final and set only here, so a result never changes once built; nothing
     * checks that dataSize agrees with success.
     */
    public SalaryAdjSyncGenResult(boolean success, String msg, int dataSize) {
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
     * The number of sync details generated.
     */
    public int dataSize() {
        return dataSize;
    }
}

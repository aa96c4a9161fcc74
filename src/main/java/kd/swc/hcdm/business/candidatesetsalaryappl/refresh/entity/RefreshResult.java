package kd.swc.hcdm.business.candidatesetsalaryappl.refresh.entity;

import java.io.Serializable;

/**
 * Result of refreshing an application's person information from the latest onboarding information: whether the
 * check passed (else why not), whether any field changed, and which fields changed.
 */
public class RefreshResult implements Serializable {

    private static final long serialVersionUID = 7316627358823415601L;

    /**
     * Starts false, so a new result reads as failed until setSuccess(true) is called; a failed
     * check only sets the error message and leaves this false.
     */
    private boolean success;

    private boolean change;

    /** Names of the changed fields, joined with "、". */
    private String changedMsg;

    /** Why the check failed. */
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public String getChangedMsg() {
        return changedMsg;
    }

    public void setChangedMsg(String changedMsg) {
        this.changedMsg = changedMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}

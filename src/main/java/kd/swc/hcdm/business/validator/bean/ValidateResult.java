package kd.swc.hcdm.business.validator.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/**
 * The outcome of one check: its level (how serious a failure is) and its error messages. A result
 * without messages is a pass.
 */
public class ValidateResult {

    private ErrorLevel level;

    private final List<String> errorList = new ArrayList<>(10);

    public ValidateResult() {
        // The default level is Error, so a failed default result stops the checks under it.
        this(ErrorLevel.Error);
    }

    public ValidateResult(ErrorLevel level) {
        this.level = level;
    }

    /**
     * Success depends only on messages. A result at Error level with no messages still passes.
     */
    public boolean isSuccess() {
        return errorList.isEmpty();
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public List<String> getErrorList() {
        return errorList;
    }

    public void addErrorMsg(String msg) {
        errorList.add(msg);
    }

    public void addErrorMsgs(List<String> msgs) {
        // A null list adds nothing.
        if (msgs != null) {
            errorList.addAll(msgs);
        }
    }
}

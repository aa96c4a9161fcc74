// Outside module stand-in: the result of checking imported data: success or not, with its error messages.
package kd.swc.hsbp.business.imports;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/**
 * The result of checking imported data (a template, a cell): success until it fails or gets an error message.
 */
public class ValidateResults {
    private final ErrorLevel errorLevel;
    private final List<String> errorList = new ArrayList<>();
    private boolean success = true;

    public ValidateResults(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void failed() {
        success = false;
    }

    /** Adds an error message; the result fails. */
    public void addErrorMsg(String message) {
        errorList.add(message);
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getErrorList() {
        return errorList;
    }
}

// Platform stand-in: a tip shown at a field (a check that failed or passed) and its text.
package kd.bos.form;

public class FieldTip {
    private String fieldKey;
    private boolean success;
    private String tip;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    @Override
    public String toString() {
        return fieldKey + (success ? " ok" : " failed") + ": " + tip;
    }
}

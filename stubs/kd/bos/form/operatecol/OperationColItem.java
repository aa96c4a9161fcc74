// Platform stand-in: one operation of a list's operation column, which can be locked.
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean locked;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return operationKey + (locked ? "(locked)" : "");
    }
}

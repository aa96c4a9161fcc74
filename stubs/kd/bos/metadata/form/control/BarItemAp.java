// Platform stand-in: the design metadata of a toolbar item and the operation it runs.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** A toolbar button with its operation key. */
public class BarItemAp extends ControlAp<Control> {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    protected String getType() {
        return "baritem";
    }

    @Override
    protected Control newControl() {
        return new Control();
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("operationKey", operationKey);
        return control;
    }
}

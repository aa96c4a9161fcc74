// Platform stand-in: the design metadata of a field control: its field, lock states and change events.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** A field editor: the field it edits, whether a change goes to the server at once, and the states it is locked in. */
public class FieldAp extends ControlAp<FieldEdit> {
    private Field field;
    private boolean fireUpdEvt;
    private String lock;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
        if (field != null && field.getKey() == null) {
            field.setKey(getKey());
        }
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    /** The form states the field is locked in, e.g. "new,edit,view". */
    public void setLock(String lock) {
        this.lock = lock;
    }

    @Override
    protected String getType() {
        return "fieldeditor";
    }

    @Override
    protected FieldEdit newControl() {
        return new FieldEdit();
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.createEditor());
        }
        control.put("fireupdevt", fireUpdEvt);
        if (lock != null) {
            control.put("lock", lock);
        }
        return control;
    }
}

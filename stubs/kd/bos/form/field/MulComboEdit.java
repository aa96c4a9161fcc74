// Platform stand-in: the editor of a multi-select combo field.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
    public MulComboEdit() {
        super(null);
    }

    public MulComboEdit(String key) {
        super(key);
    }
}

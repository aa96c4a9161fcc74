// Platform stand-in: the editor of a decimal field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit() {
        super(null);
    }

    public DecimalEdit(String key) {
        super(key);
    }
}

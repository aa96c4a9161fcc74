// Platform stand-in: the editor of a multi-select base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit() {
        super(null);
    }

    public MulBasedataEdit(String key) {
        super(key);
    }
}

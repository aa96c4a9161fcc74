// Platform stand-in: the editor of a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
    public DateEdit() {
        super(null);
    }

    public DateEdit(String key) {
        super(key);
    }
}

// Platform stand-in: the editor of a combo field; the items plugins set are kept by the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public ComboEdit() {
        super(null);
    }

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        view.getClientProxy().invokeControlMethod(key, "setComboItems", new ArrayList<>(items));
    }
}

package kd.swc.hcdm.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * Walks the controls built at run time for dynamic grids and panels.
 */
public class MetaUtils {

    private MetaUtils() {
    }

    /**
     * The first control of a key, looking into containers depth first; null when there is none.
     */
    public static Control findControl(List<Control> controls, String key) {
        // The search is pre-order: a container whose key matches is returned before its items are
        // searched.
        for (Control control : controls) {
            // A null key matches nothing, so the result is null.
            if (key != null && key.equals(control.getKey())) {
                return control;
            }
            if (control instanceof Container) {
                Control found = findControl(((Container) control).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The position of the first control of a key in the list (not looking into containers); -1 when
     * there is none.
     */
    public static int findControlIndex(List<Control> controls, String key) {
        for (int i = 0; i < controls.size(); i++) {
            // A null key matches nothing, so the result is -1.
            if (key != null && key.equals(controls.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Binds the controls, and those inside containers, to a view.
     */
    public static void setControlView(List<Control> controls, IFormView view) {
        for (Control control : controls) {
            // Each control is bound before the items it holds.
            control.setView(view);
            if (control instanceof Container) {
                setControlView(((Container) control).getItems(), view);
            }
        }
    }

    /**
     * The field edits among the controls, looking into containers.
     */
    public static List<Control> fetchFieldEdit(List<Control> controls) {
        List<Control> edits = new ArrayList<>(controls.size());
        for (Control control : controls) {
            // A field edit is taken as a whole. Only controls that are not field edits are
            // searched as containers.
            if (control instanceof FieldEdit) {
                edits.add(control);
            } else if (control instanceof Container) {
                edits.addAll(fetchFieldEdit(((Container) control).getItems()));
            }
        }
        return edits;
    }
}

// Platform stand-in: a control that holds other controls (panels, tabs, grids, toolbars): its items; collapsing and
// the controls added or deleted on the client are kept by the view.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        view.getClientProxy().invokeControlMethod(key, "setCollapse", collapse);
    }

    public void setCollapseable(boolean collapseable) {
        view.getClientProxy().invokeControlMethod(key, "setCollapseable", collapseable);
    }

    /** Adds controls, given as metadata maps, to the container on the client. */
    public void addControls(List<Map<String, Object>> controls) {
        view.getClientProxy().invokeControlMethod(key, "addControls", new ArrayList<>(controls));
        // what is added shows, even where a control of the same key was deleted (hidden) before
        for (Map<String, Object> control : controls) {
            if (control.get("key") != null) {
                view.setVisible(Boolean.TRUE, String.valueOf(control.get("key")));
            }
        }
    }

    /** Deletes the controls of the keys from the container on the client. */
    public void deleteControls(String... keys) {
        view.getClientProxy().invokeControlMethod(key, "deleteControls", Arrays.asList(keys));
        view.setVisible(Boolean.FALSE, keys);
    }
}

// Platform stand-in: a control of a form; its state (visible, enabled) is kept by the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** The user clicks the control: its listeners hear beforeClick (which may cancel it), then click. */
    public void click() {
        kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }

    public void setVisible(Boolean visible) {
        view.setVisible(visible, key);
    }

    public void setVisible(String key, Boolean visible) {
        view.setVisible(visible, key == null || key.isEmpty() ? this.key : key);
    }

    public void setEnable(String key, boolean enable) {
        view.setEnable(enable, key == null || key.isEmpty() ? this.key : key);
    }

    public void setEnable(String key, boolean enable, int row) {
        view.setEnable(enable, row, key == null || key.isEmpty() ? this.key : key);
    }

    public void setCaption(Object caption) {
        view.getClientProxy().invokeControlMethod(key, "setCaption", caption);
    }

    /** Shows a tip at the control. */
    public void addTips(Tips tips) {
        view.getClientProxy().invokeControlMethod(key, "addTips", tips);
    }

    public void hideTips() {
        view.getClientProxy().invokeControlMethod(key, "hideTips", true);
    }
}

// Platform stand-in: a label, which can be clicked.
package kd.bos.form.control;

public class Label extends Control {
    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        view.getClientProxy().invokeControlMethod(key, "setText", text);
    }
}

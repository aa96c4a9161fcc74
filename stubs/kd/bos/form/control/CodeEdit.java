// Platform stand-in: a code editor: the text typed into it.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public CodeEdit(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    /** Text typed into the editor (or set by a plugin); the view is told. */
    public void setText(String text) {
        this.text = text;
        view.getClientProxy().invokeControlMethod(key, "setText", text);
    }
}

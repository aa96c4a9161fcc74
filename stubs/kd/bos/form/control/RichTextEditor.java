// Platform stand-in: a rich text editor: its text, typed by the user or set by a plugin.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public RichTextEditor(String key) {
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

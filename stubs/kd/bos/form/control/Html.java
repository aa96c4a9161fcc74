// Platform stand-in: an html control: its content, which the view keeps.
package kd.bos.form.control;

public class Html extends Control {
    public Html(String key) {
        super(key);
    }

    public void setConent(String content) {
        view.getClientProxy().invokeControlMethod(key, "setConent", content);
    }
}

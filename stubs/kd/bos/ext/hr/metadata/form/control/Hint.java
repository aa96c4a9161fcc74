// Platform stand-in: a hint control: the content of each of its prompts, kept by the view.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public Hint(String key) {
        super(key);
    }

    public void setContent(Long promptId, String content) {
        view.getClientProxy().invokeControlMethod(key, "setContent." + promptId, content);
    }
}

// Platform stand-in: the root control of a form, which holds its top-level controls.
package kd.bos.form.container;

public class FormRoot extends Container {
    public FormRoot(String key) {
        super(key);
    }
}

// Platform stand-in: a split container: which of its panels are hidden is kept by the view.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    public SplitContainer(String key) {
        super(key);
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        view.getClientProxy().invokeControlMethod(key, "hidePanel." + direction, hide);
    }
}

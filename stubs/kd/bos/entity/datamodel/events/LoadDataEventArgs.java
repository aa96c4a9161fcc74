// Platform stand-in: a stored record being loaded into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** The loading of a form's data; a plugin may cancel the platform's load. */
public class LoadDataEventArgs extends EventObject {
    private boolean cancel;

    public LoadDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

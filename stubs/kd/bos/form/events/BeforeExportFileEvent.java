// Platform stand-in: a list export about to write its file.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {
    public BeforeExportFileEvent(Object source) {
        super(source);
    }
}

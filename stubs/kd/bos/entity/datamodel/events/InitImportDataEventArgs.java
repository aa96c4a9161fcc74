// Platform stand-in: the start of an import into a form: the rows read from the file.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** The import's source data. */
public class InitImportDataEventArgs extends EventObject {
    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}

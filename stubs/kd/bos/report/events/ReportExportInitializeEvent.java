// Platform stand-in: the start of a report's export.
package kd.bos.report.events;

import java.util.EventObject;

/** A report export begins. */
public class ReportExportInitializeEvent extends EventObject {
    public ReportExportInitializeEvent(Object source) {
        super(source);
    }
}

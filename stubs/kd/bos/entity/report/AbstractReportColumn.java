// Platform stand-in: a column of a report list.
package kd.bos.entity.report;

import java.io.Serializable;

/** A report column (a field column or a group of columns). */
public abstract class AbstractReportColumn implements Serializable {
}

// Platform stand-in: the result of a report query: its columns.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The columns of a report's result. */
public class ReportTaskResult implements Serializable {
    private final List<AbstractReportColumn> reportColumns = new ArrayList<>();

    public List<AbstractReportColumn> getReportColumns() {
        return reportColumns;
    }
}

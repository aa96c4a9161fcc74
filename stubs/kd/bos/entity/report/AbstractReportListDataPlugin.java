// Platform stand-in: the base of a report's data plugin, which the report engine asks for the rows of a query.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** Gives the rows of a report query. */
public abstract class AbstractReportListDataPlugin {
    /** The rows for the query; selectedObj is the node chosen in a report's tree, null for a plain list. */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);
}

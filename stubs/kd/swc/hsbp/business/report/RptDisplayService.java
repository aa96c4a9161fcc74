// Outside module stand-in: the columns a report may display, from the fields set up for it.
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

/**
 * The columns a report may display: one per field set up for the report (see {@link RptShowNodeHelper}), at the
 * top of the column tree.
 */
public class RptDisplayService {
    public static List<RptDisplayColumnEntity> getRptDisplayColumnEntity(String reportFormId) {
        List<RptDisplayColumnEntity> columns = new ArrayList<>();
        for (DynamicObject node : RptShowNodeHelper.queryRptShowNodeDyns(reportFormId)) {
            columns.add(new RptDisplayColumnEntity(node.getString("queryfield"), null, node.getString("name")));
        }
        return columns;
    }
}

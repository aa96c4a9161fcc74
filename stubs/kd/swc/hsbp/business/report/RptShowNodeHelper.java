// Outside module stand-in: reads the fields set up for a report (show nodes) from the store.
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.List;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the fields set up for a report: records of entity {@value #NODE_ENTITY} with the report form
 * ("rptformid"), the query field, the name, and whether and where it shows under "more filters"
 * ("ismorefilter", "morefiltername", "morefilterindex").
 */
public class RptShowNodeHelper {
    public static final String NODE_ENTITY = "hsbp_rptshownode";

    /** Every field set up for the report; none when the store knows no such records. */
    public static DynamicObject[] queryRptShowNodeDyns(String reportFormId) {
        if (!Metadata.hasEntity(NODE_ENTITY)) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(NODE_ENTITY, "id,name,rptformid,queryfield,ismorefilter,morefiltername,morefilterindex",
            new QFilter[] {new QFilter("rptformid", "=", reportFormId)}, "morefilterindex");
    }

    /** The fields that show under "more filters". */
    public static List<RptShowNodeVo> getMoreFilterNodes(String reportFormId) {
        List<RptShowNodeVo> nodes = new ArrayList<>();
        for (DynamicObject node : queryRptShowNodeDyns(reportFormId)) {
            if (node.getBoolean("ismorefilter")) {
                nodes.add(new RptShowNodeVo(node.getString("queryfield"), node.getString("name"), node.getString("morefiltername")));
            }
        }
        return nodes;
    }
}

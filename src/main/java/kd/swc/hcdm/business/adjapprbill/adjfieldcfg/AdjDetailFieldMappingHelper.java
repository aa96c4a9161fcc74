package kd.swc.hcdm.business.adjapprbill.adjfieldcfg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Mapping of the adjustment detail fields to the person information they are filled from: each adjustment detail
 * field (hcdm_adjdetailfield) that names a contrast property configuration (hcdm_contrastpropconf) maps its field
 * number, e.g. "job", to that configuration's id.
 */
public class AdjDetailFieldMappingHelper {

    private static final String ADJ_DETAIL_FIELD = "hcdm_adjdetailfield";

    private AdjDetailFieldMappingHelper() {
    }

    /**
     * Field number of each adjustment detail field to the id of its contrast property configuration; fields without
     * a configuration are left out.
     */
    public static Map<String, Long> getAdjDetailFieldToContrastCfg() {
        DynamicObjectCollection fields = QueryServiceHelper.query(ADJ_DETAIL_FIELD, "fieldnumber,contrastprop.id",
            new QFilter[] {new QFilter("contrastprop", QCP.is_notnull, null)});
        Map<String, Long> result = new HashMap<>(fields.size());
        for (DynamicObject field : fields) {
            long contrastPropId = field.getLong("contrastprop.id");
            if (contrastPropId != 0L) {
                // If two rows share a field number, the one read last wins.
                result.put(field.getString("fieldnumber"), contrastPropId);
            }
        }
        return result;
    }
}

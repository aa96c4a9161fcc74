package kd.swc.hcdm.business.adjapprbill.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads of the axis data of decision configurations (hcdm_axisdataconfig): for each configuration
 * ("adjsalauxdcsncfg") one record per axis ("axis", see AxisTypeEnum) with its business item category, business
 * item and the intervals of the axis (entry "entryentity").
 */
public class AxisDataConfigHelper {

    private static final String AXIS_DATA_CONFIG = "hcdm_axisdataconfig";

    private static final String CONFIG_FIELD = "adjsalauxdcsncfg";

    private static final String FIELDS = "id,axis,adjsalauxdcsncfg,bizitemcategory,bizitem,entryentity";

    private AxisDataConfigHelper() {
    }

    /**
     * The axis data of a decision configuration, by axis.
     */
    public static DynamicObject[] queryAxisDataByCfgId(Long adjDecisionCfgId) {
        // Null and 0 both mean no configuration; the method returns an empty array without
        // querying.
        if (adjDecisionCfgId == null || adjDecisionCfgId == 0L) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(AXIS_DATA_CONFIG, FIELDS,
            new QFilter[] {new QFilter(CONFIG_FIELD, "=", adjDecisionCfgId)}, "axis");
    }

    /**
     * The axis data of decision configurations: configuration id to axis code to axis data; configurations without
     * axis data are left out.
     */
    public static Map<Long, Map<String, DynamicObject>> queryAxisDataByCfgIds(List<Long> adjDecisionCfgIds) {
        Map<Long, Map<String, DynamicObject>> result = new HashMap<>(16);
        if (adjDecisionCfgIds == null || adjDecisionCfgIds.isEmpty()) {
            return result;
        }
        DynamicObject[] axisData = BusinessDataServiceHelper.load(AXIS_DATA_CONFIG, FIELDS,
            new QFilter[] {new QFilter(CONFIG_FIELD, "in", new ArrayList<>(adjDecisionCfgIds))}, "axis");
        for (DynamicObject axis : axisData) {
            // The LinkedHashMap keeps the axis order of the query. A second record with the same
            // axis code replaces the first.
            result.computeIfAbsent(axis.getLong(CONFIG_FIELD + ".id"), key -> new LinkedHashMap<>(2))
                .put(axis.getString("axis"), axis);
        }
        return result;
    }

    /**
     * The business item category of each axis: axis code to category id (as text).
     */
    public static Map<String, String> getAxisBizitemCategoryMap(DynamicObject[] axisData) {
        Map<String, String> result = new LinkedHashMap<>(2);
        if (axisData == null) {
            return result;
        }
        for (DynamicObject axis : axisData) {
            long categoryId = axis.getLong("bizitemcategory.id");
            // A category id of 0 (none) maps to null rather than "0", so the axis is still listed.
            result.put(axis.getString("axis"), categoryId == 0L ? null : String.valueOf(categoryId));
        }
        return result;
    }
}

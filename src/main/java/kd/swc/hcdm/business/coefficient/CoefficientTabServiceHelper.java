package kd.swc.hcdm.business.coefficient;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads of coefficient tables (hcdm_coefficienttab).
 */
public class CoefficientTabServiceHelper {

    private static final String COEFFICIENT_TAB = "hcdm_coefficienttab";
    private static final String SWC_HCDM_BUSINESS = "swc-hcdm-business";

    /**
     * Why the coefficient table's coefficients cannot be opened: it does not exist, is disabled, or is not audited
     * (status other than C). An empty string when they can.
     */
    public static String getStatusErrorMsgByPkId(String tableId) {
        // Long.valueOf throws for a null or non-numeric id, before any query runs.
        DynamicObject table = QueryServiceHelper.queryOne(COEFFICIENT_TAB, "id,name,status,enable",
            new QFilter[] {new QFilter("id", "=", Long.valueOf(tableId))});
        if (table == null) {
            return ResManager.loadKDString("薪酬标准系数表不存在。", "CoefficientTabServiceHelper_0", SWC_HCDM_BUSINESS);
        }
        // Checks run in this order: missing, then disabled, then not audited. Only the first
        // failing reason is returned.
        if (!"1".equals(table.getString("enable"))) {
            return String.format(ResManager.loadKDString("薪酬标准系数表“%s”已禁用。", "CoefficientTabServiceHelper_1",
                SWC_HCDM_BUSINESS), table.getString("name"));
        }
        if (!"C".equals(table.getString("status"))) {
            return String.format(ResManager.loadKDString("薪酬标准系数表“%s”未审核。", "CoefficientTabServiceHelper_2",
                SWC_HCDM_BUSINESS), table.getString("name"));
        }
        // The empty string, never null, means the coefficients can be opened.
        return "";
    }

    /**
     * The audited, enabled coefficient tables of a dimension that pass the filter, by number.
     */
    public static DynamicObject[] getDataByDimension(String dimension, QFilter filter) {
        QFilter dimensionFilter = new QFilter("dimension", "=", dimension);
        dimensionFilter.and(new QFilter("status", "=", "C"));
        dimensionFilter.and(new QFilter("enable", "=", "1"));
        // Both filters go in the array, so the given filter narrows the audited and enabled ones.
        // Results are ordered by number.
        return BusinessDataServiceHelper.load(COEFFICIENT_TAB, "id,number,name,dimension", new QFilter[] {dimensionFilter, filter},
            "number");
    }

    /**
     * Number and dimension of the coefficient tables with the given numbers that pass the organisation filter.
     */
    public static DynamicObjectCollection queryCoefTabByNumbers(Set<String> numbers, QFilter orgFilter) {
        // Unlike getDataByDimension, this has no status or enable condition. Only the numbers and
        // the organisation filter apply.
        return QueryServiceHelper.query(COEFFICIENT_TAB, "id,number,dimension",
            new QFilter[] {new QFilter("number", "in", numbers), orgFilter});
    }
}

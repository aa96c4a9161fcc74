// Outside module stand-in: reads the salary parameters that the store holds, by group and key.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads salary parameters: records of entity {@value #PARAM_ENTITY} with a group ("adjsalsyn"), a key
 * ("enablerange") and a value.
 */
public class SWCSalaryParameterServiceHelper {
    /** The entity of the parameter records. */
    public static final String PARAM_ENTITY = "hsbs_salaryparam";

    /** The value of a parameter; null when it is not set. */
    public static Object getSalaryParam(String group, String key) {
        DynamicObject row = QueryServiceHelper.queryOne(PARAM_ENTITY, "paramvalue",
            new QFilter[] {new QFilter("paramgroup", "=", group), new QFilter("paramkey", "=", key)});
        return row == null ? null : row.get("paramvalue");
    }
}
